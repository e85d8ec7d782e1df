/*
 * Asks searchStations for one page of stations with country code TH, turning limit and offset into
 * string query values.
 */
package com.evdanex.video.ui.radio

suspend fun RadioApiService.searchThailandStations(
    limit: Int,
    offset: Int
): List<RadioStation> {
    return searchStations(
        mapOf(
            "countrycode" to "TH",
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
    )
}
