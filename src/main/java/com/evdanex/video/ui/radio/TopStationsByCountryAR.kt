package com.evdanex.video.ui.radio

/**
 * Country is fixed to AR; the most clicked stations come first.
 */
internal suspend fun topStationsByCountryAR(service: RadioApiService, limit: Int, offset: Int) =
    service.searchStations(
        mapOf(
            "countrycode" to "AR",
            "order" to "clickcount",
            "reverse" to "true",
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
    )
