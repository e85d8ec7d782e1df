package com.evdanex.video.ui.radio

// ==================== Top Station Loaders ====================

    internal class RadioRepositoryGetTopStations2ResultDataByLang5(
        private val limit: Int,
        private val offset: Int
    ) : suspend (RadioApiService) -> List<RadioStation> {
        // 日本語
        override suspend fun invoke(service: RadioApiService): List<RadioStation> = service.searchStations(
            mapOf(
                "language" to "japanese",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
        )
    }
