/*
 * Requests up to `limit` stations in random order, hiding broken ones, via searchStations.
 */
package com.evdanex.video.ui.radio

/**
 * rnd carries the current time, so each call's query map differs.
 */
internal suspend fun randomStations(service: RadioApiService, limit: Int) =
    service.searchStations(
        mapOf(
            "order" to "random",
            "limit" to limit.toString(),
            "hidebroken" to "true",
            "rnd" to System.currentTimeMillis().toString()
        )
    )
