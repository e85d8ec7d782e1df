/*
 * Pages through stations tagged "music", most clicked first, by calling searchStations.
 */
package com.evdanex.video.ui.radio

/**
 * The tag is fixed, so with limit 20 and offset 40 the call skips 40 results and returns up to 20.
 */
internal suspend fun topStationsByTag(service: RadioApiService, limit: Int, offset: Int) =
    service.searchStations(
        mapOf(
            "tag" to "music",
            "order" to "clickcount",
            "reverse" to "true",
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
    )
