package com.evdanex.video.ui.radio

/**
 * Country is fixed to AR, and no order parameter is sent.
 */
internal suspend fun topStationsByCountryAR(service: RadioApiService, limit: Int, offset: Int) =
    service.searchStations(
        mapOf(
            "countrycode" to "AR",
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
    )
