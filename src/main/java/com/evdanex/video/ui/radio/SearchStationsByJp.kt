/*
 * Requests one page of radio stations with the country code fixed to JP.
 */
package com.evdanex.video.ui.radio

/** 根据国家代码搜索电台 */
suspend fun searchStationsByJp(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
    // The map's string values carry limit and offset, so 100 is sent as "100".
    return service.searchStations(mapOf("countrycode" to "JP", "limit" to limit.toString(), "offset" to offset.toString()))
}
