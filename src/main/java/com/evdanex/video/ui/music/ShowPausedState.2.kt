package com.evdanex.video.ui.music

private suspend fun MusicSearchFragment.showPausedState(musicId: String) {
    // Progress falls back to 0 when no progress has been recorded for this musicId.
    val progress = downloadProgressMap[musicId] ?: 0
    searchAdapter.notifyDownloadStateChanged(
        musicId,
        MusicSearchFragment.DownloadUiState.PAUSED,
        progress
    )
}
