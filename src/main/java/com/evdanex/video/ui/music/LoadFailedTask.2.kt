package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

private suspend fun MusicSearchFragment.loadFailedTask(taskId: Long): MusicDownloadTaskEntity? {
    // Same lookup as loadCompletedTask, so callers must handle the nullable result.
    return downloadManager.getTaskById(taskId)
}
