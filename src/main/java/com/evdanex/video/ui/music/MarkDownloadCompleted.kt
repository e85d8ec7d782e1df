package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

/**
 * Marks a song downloaded, keeping stored and reported progress at 100.
 */
suspend fun AlbumDetailActivity.markDownloadCompleted(music: Music) {
    downloadStates[music.id] = AlbumDetailActivity.DownloadUiState.COMPLETED
    downloadProgressMap[music.id] = 100
    songAdapter.notifyDownloadStateChanged(
        music.id,
        AlbumDetailActivity.DownloadUiState.COMPLETED,
        100
    )
}
