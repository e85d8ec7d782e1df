/*
 * Requests one page of radio stations with the country code fixed to ES.
 */
package com.evdanex.video.ui.radio

/** 根据国家代码搜索电台 */
suspend fun searchStationsByEs(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
    // The map's string values carry limit and offset, so 10 is sent as "10".
    return service.searchStations(mapOf("countrycode" to "ES", "limit" to limit.toString(), "offset" to offset.toString()))
}
