/*
 * Requests one page of radio stations with the country code fixed to DE.
 */
package com.evdanex.video.ui.radio

/** 根据国家代码搜索电台 */
suspend fun searchStationsByDe(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
    // The map's string values carry limit and offset, so 50 is sent as "50".
    return service.searchStations(mapOf("countrycode" to "DE", "limit" to limit.toString(), "offset" to offset.toString()))
}
