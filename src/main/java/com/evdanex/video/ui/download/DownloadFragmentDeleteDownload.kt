/*
 * Cancels a download task by passing only its id onward.
 */
package com.evdanex.video.ui.download

import com.evdanex.video.data.db.entity.DownloadTaskEntity

/**
 * 取消下载任务
 */
internal fun DownloadFragment.cancelDownloadTask(task: DownloadTaskEntity) {
    cancelDownloadService(task.id)
}
