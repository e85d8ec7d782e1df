/*
 * Pushes a song's download progress to its adapter row and marks the row as downloading.
 */
package com.evdanex.video.ui.music

suspend fun progressRefresh(activity: AlbumDetailActivity, musicId: String, progress: Int) {
    activity.songAdapter.notifyDownloadStateChanged(musicId, AlbumDetailActivity.DownloadUiState.DOWNLOADING, progress)
}
