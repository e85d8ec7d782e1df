package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

/**
 * 加载被取消的任务信息
 */
internal suspend fun loadCancelledTask(activity: AlbumDetailActivity, taskId: Long): MusicDownloadTaskEntity? {
    // The result may be null; callers must handle a missing task.
    return activity.downloadManager.getTaskById(taskId)
}
