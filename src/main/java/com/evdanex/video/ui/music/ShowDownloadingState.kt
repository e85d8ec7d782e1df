/*
 * Pushes a track's download progress to the search list, marking its row as downloading.
 */
package com.evdanex.video.ui.music

internal suspend fun MusicSearchFragment.showDownloadingState(musicId: String, progress: Int) {
    searchAdapter.notifyDownloadStateChanged(
        musicId,
        MusicSearchFragment.DownloadUiState.DOWNLOADING,
        progress
    )
}
