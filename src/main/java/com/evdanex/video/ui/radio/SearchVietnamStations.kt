/*
 * Builds the same paged query as the TH search, but with country code VN; limit and offset become
 * strings.
 */
package com.evdanex.video.ui.radio

suspend fun RadioApiService.searchVietnamStations(
    limit: Int,
    offset: Int
): List<RadioStation> {
    return searchStations(
        mapOf(
            "countrycode" to "VN",
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
    )
}
