/*
 * Returns one page of stations in the "korean" language by passing a filter map to searchStations
 * on whichever RadioApiService it is invoked with.
 */
package com.evdanex.video.ui.radio

internal class RadioRepositoryGetTopStations2ResultDataByLang6(
        // 한국어
        private val limit: Int,
        private val offset: Int
    ) : suspend (RadioApiService) -> List<RadioStation> {
        /**
         * Limit and offset are sent unchecked as decimal strings.
         */
        override suspend fun invoke(service: RadioApiService): List<RadioStation> = service.searchStations(
            mapOf(
                "language" to "korean",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
        )
    }
