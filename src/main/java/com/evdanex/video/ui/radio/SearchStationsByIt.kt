/*
 * Requests one page of radio stations with the country code fixed to IT.
 */
package com.evdanex.video.ui.radio

/** 根据国家代码搜索电台 */
suspend fun searchStationsByIt(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
    // The map's string values carry limit and offset, so 25 is sent as "25".
    return service.searchStations(mapOf("countrycode" to "IT", "limit" to limit.toString(), "offset" to offset.toString()))
}
