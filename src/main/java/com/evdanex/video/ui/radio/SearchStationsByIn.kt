/*
 * Requests one page of radio stations with the country code fixed to IN.
 */
package com.evdanex.video.ui.radio

/** 根据国家代码搜索电台 */
suspend fun searchStationsByIn(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
    // The map's string values carry limit and offset, so 40 is sent as "40".
    return service.searchStations(mapOf("countrycode" to "IN", "limit" to limit.toString(), "offset" to offset.toString()))
}
