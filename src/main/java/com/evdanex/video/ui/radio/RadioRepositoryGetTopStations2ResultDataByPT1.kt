/*
 * Fetches one page of stations with country code "PT" by handing searchStations a map of the
 * country code, limit and offset.
 */
package com.evdanex.video.ui.radio

internal class RadioRepositoryGetTopStations2ResultDataByPT1(
        // 포르투갈
        private val limit: Int,
        private val offset: Int
    ) : suspend (RadioApiService) -> List<RadioStation> {
        /**
         * Zero or negative limit and offset are not checked here and reach the service as given.
         */
        override suspend fun invoke(service: RadioApiService): List<RadioStation> = service.searchStations(
            mapOf(
                "countrycode" to "PT",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
        )
    }
