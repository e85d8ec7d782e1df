/*
 * Fetches one page of "portuguese"-language stations; limit and offset are fixed at construction
 * and the service is supplied on each invocation.
 */
package com.evdanex.video.ui.radio

/**
 * Implementing the suspend function type directly lets this class be passed wherever a
 * (RadioApiService) -> List<RadioStation> loader is expected.
 */
internal class RadioRepositoryGetTopStations2ResultDataByLang8(
        // 포르투갈어
        private val limit: Int,
        private val offset: Int
    ) : suspend (RadioApiService) -> List<RadioStation> {
        override suspend fun invoke(service: RadioApiService): List<RadioStation> = service.searchStations(
            mapOf(
                "language" to "portuguese",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
        )
    }
