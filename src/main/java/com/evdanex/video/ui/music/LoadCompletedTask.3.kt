package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

private suspend fun MusicSearchFragment.loadCompletedTask(taskId: Long): MusicDownloadTaskEntity? {
    // Callers must handle the nullable result, which is passed through unchanged.
    return downloadManager.getTaskById(taskId)
}
