/*
 * Requests one page of radio stations with the country code fixed to CN.
 */
package com.evdanex.video.ui.radio

/** 根据国家代码搜索电台 */
suspend fun searchStationsByCountry(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
    // The map's string values carry limit and offset, so 0 is sent as "0".
    return service.searchStations(mapOf("countrycode" to "CN", "limit" to limit.toString(), "offset" to offset.toString()))
}
