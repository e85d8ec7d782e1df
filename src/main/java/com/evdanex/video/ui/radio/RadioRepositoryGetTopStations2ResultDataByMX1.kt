/*
 * Loads one page of stations for country code "MX" through searchStations, filtering by country
 * instead of by language.
 */
package com.evdanex.video.ui.radio

internal class RadioRepositoryGetTopStations2ResultDataByMX1(
        private val limit: Int,
        private val offset: Int
    ) : suspend (RadioApiService) -> List<RadioStation> {
        /**
         * The query map holds exactly three entries: countrycode, limit and offset, with the two
         * numbers as strings.
         */
        override suspend fun invoke(service: RadioApiService): List<RadioStation> = service.searchStations(
            mapOf(
                "countrycode" to "MX",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
        )
    }
