/*
 * Loads one page of "italian"-language stations by calling searchStations with a language filter,
 * a limit and an offset.
 */
package com.evdanex.video.ui.radio

internal class RadioRepositoryGetTopStations2ResultDataByLang9(
        // 이탈리아어
        private val limit: Int,
        private val offset: Int
    ) : suspend (RadioApiService) -> List<RadioStation> {
        /**
         * Example: a limit of 20 and an offset of 40 send "20" and "40" alongside "italian".
         */
        override suspend fun invoke(service: RadioApiService): List<RadioStation> = service.searchStations(
            mapOf(
                "language" to "italian",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
        )
    }
