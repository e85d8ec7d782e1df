/*
 * Marks each song found downloaded, by its own id or its canonical id, as COMPLETED with progress
 * 100 in the activity's maps.
 */
package com.evdanex.video.ui.music

/**
 * 检查每首歌曲是否已下载（先按 id，再按规范 id），已下载的标记为完成、进度 100
 */
internal suspend fun checkDownloadStatesSongs(activity: AlbumDetailActivity) {
    for (music in activity.songs) {
        // Songs not found are left as they are, so earlier states are not cleared.
        if (activity.downloadRepository.isMusicDownloaded(music.id) ||
            activity.downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)) {
            activity.downloadStates[music.id] = AlbumDetailActivity.DownloadUiState.COMPLETED
            activity.downloadProgressMap[music.id] = 100
        }
    }
}
