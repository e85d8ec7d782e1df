/*
 * Requests one page of radio stations with the country code fixed to BR.
 */
package com.evdanex.video.ui.radio

/** 根据国家代码搜索电台 */
suspend fun searchStationsByBr(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
    // The map's string values carry limit and offset, so 20 is sent as "20".
    return service.searchStations(mapOf("countrycode" to "BR", "limit" to limit.toString(), "offset" to offset.toString()))
}
