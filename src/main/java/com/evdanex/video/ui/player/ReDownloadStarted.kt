/*
 * Starts the download service with the task's id and entity, confirms with a toast, then closes
 * the activity.
 */
package com.evdanex.video.ui.player

import android.widget.Toast

/**
 * 重新下载任务开始
 */
internal fun PlayerActivity.reDownloadStarted(completedTask: com.evdanex.video.data.db.entity.DownloadTaskEntity) {
    startDownloadService(completedTask.id, completedTask)
    Toast.makeText(this, "已开始重新下载", Toast.LENGTH_SHORT).show()
    finish()
}
