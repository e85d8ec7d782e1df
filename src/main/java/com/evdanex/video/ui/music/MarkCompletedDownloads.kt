/*
 * Pushes each COMPLETED entry in downloadStates to the song adapter with progress 100, so those
 * rows show finished downloads.
 */
package com.evdanex.video.ui.music

/**
 * 将已标记为完成的歌曲下载状态通知给适配器
 */
internal fun markCompletedDownloads(activity: AlbumDetailActivity) {
    for (music in activity.songs) {
        // Songs with any other state, or none, are skipped.
        if (activity.downloadStates[music.id] == AlbumDetailActivity.DownloadUiState.COMPLETED) {
            activity.songAdapter.notifyDownloadStateChanged(music.id, AlbumDetailActivity.DownloadUiState.COMPLETED, 100)
        }
    }
}
