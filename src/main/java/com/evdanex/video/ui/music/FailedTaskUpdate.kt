/*
 * Two small helpers: one refreshes entries of a canonical id on the main dispatcher, the other
 * reads a stored task on IO.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.music.download.MusicDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistBottomSheetFragment.refreshFailedCanonicalId(canonicalId: String) {
    withContext(Dispatchers.Main) {
        refreshAllItemsByCanonicalId(canonicalId)
    }
}

/**
 * The result is nullable; callers must handle null.
 */
internal suspend fun fetchDownloadTask(
    downloadManager: MusicDownloadManager,
    taskId: Long
): MusicDownloadTaskEntity? {
    return withContext(Dispatchers.IO) {
        downloadManager.getTaskById(taskId)
    }
}
