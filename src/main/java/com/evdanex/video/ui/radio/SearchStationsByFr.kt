/*
 * Requests one page of radio stations with the country code fixed to FR.
 */
package com.evdanex.video.ui.radio

/** 根据国家代码搜索电台 */
suspend fun searchStationsByFr(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
    // The map's string values carry limit and offset, so 30 is sent as "30".
    return service.searchStations(mapOf("countrycode" to "FR", "limit" to limit.toString(), "offset" to offset.toString()))
}
