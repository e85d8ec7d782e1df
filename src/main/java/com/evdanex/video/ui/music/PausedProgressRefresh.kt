/*
 * Shows a song's row as paused, keeping its last recorded progress, or 0 when none was recorded.
 */
package com.evdanex.video.ui.music

suspend fun pausedProgressRefresh(activity: AlbumDetailActivity, musicId: String) {
    val progress = activity.downloadProgressMap[musicId] ?: 0
    activity.songAdapter.notifyDownloadStateChanged(musicId, AlbumDetailActivity.DownloadUiState.PAUSED, progress)
}
