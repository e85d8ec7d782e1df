/*
 * Resets a task's stored status to PENDING by its id; it is top-level, so it needs no activity
 * instance.
 */
package com.evdanex.video.ui.player

import com.evdanex.video.data.db.entity.DownloadStatus

/**
 * 重新下载任务状态
 */
internal suspend fun reDownloadTaskStatus(database: com.evdanex.video.data.db.AppDatabase, completedTask: com.evdanex.video.data.db.entity.DownloadTaskEntity) {
    database.downloadTaskDao().updateStatus(completedTask.id, DownloadStatus.PENDING)
}
