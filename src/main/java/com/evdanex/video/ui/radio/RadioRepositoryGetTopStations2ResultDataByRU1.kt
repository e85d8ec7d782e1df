/*
 * Returns one page of stations with country code "RU" by invoking searchStations on the supplied
 * service with limit and offset.
 */
package com.evdanex.video.ui.radio

internal class RadioRepositoryGetTopStations2ResultDataByRU1(
        // 러시아
        private val limit: Int,
        private val offset: Int
    ) : suspend (RadioApiService) -> List<RadioStation> {
        /**
         * This filters on the "RU" countrycode, not on the "russian" language used by the Lang7
         * loader, so the two can return different stations.
         */
        override suspend fun invoke(service: RadioApiService): List<RadioStation> = service.searchStations(
            mapOf(
                "countrycode" to "RU",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
        )
    }
