package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

/**
 * Resets a song to not downloaded, dropping stored progress and reporting 0.
 */
suspend fun AlbumDetailActivity.markDownloadIdle(music: Music) {
    downloadStates[music.id] = AlbumDetailActivity.DownloadUiState.IDLE
    downloadProgressMap.remove(music.id)
    songAdapter.notifyDownloadStateChanged(
        music.id,
        AlbumDetailActivity.DownloadUiState.IDLE,
        0
    )
}
