/*
 * Marks a track's row as paused in the chart or search list, passing along the last progress
 * recorded in the fragment's progress map.
 */
package com.evdanex.video.ui.music



fun MusicChartFragment.showPausedState(musicId: String) {
        // If no progress was ever recorded for this id, the row is shown paused at 0.
        val currentProgress = downloadProgressMap[musicId] ?: 0
        chartAdapter.notifyDownloadStateChanged(
            musicId,
            MusicChartFragment.DownloadUiState.PAUSED,
            currentProgress
        )
    }

internal suspend fun MusicSearchFragment.showPausedState(musicId: String) {
    val progress = downloadProgressMap[musicId] ?: 0
    searchAdapter.notifyDownloadStateChanged(
        musicId,
        MusicSearchFragment.DownloadUiState.PAUSED,
        progress
    )
}
