/*
 * Queries searchStations for "russian"-language stations one page at a time; the instance is
 * itself a suspend function that takes the service.
 */
package com.evdanex.video.ui.radio

internal class RadioRepositoryGetTopStations2ResultDataByLang7(
        // 러시아어
        private val limit: Int,
        private val offset: Int
    ) : suspend (RadioApiService) -> List<RadioStation> {
        /**
         * Each call builds a fresh map from the stored values, so one instance can be invoked
         * repeatedly.
         */
        override suspend fun invoke(service: RadioApiService): List<RadioStation> = service.searchStations(
            mapOf(
                "language" to "russian",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
        )
    }
