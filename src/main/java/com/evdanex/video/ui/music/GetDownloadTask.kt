/*
 * Fetches one download task by id from the given manager, giving null if it returns none.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.music.download.MusicDownloadManager

suspend fun PlaylistBottomSheetFragment.getDownloadTask(
    downloadManager: MusicDownloadManager,
    taskId: Long
): MusicDownloadTaskEntity? {
    return downloadManager.getTaskById(taskId)
}
