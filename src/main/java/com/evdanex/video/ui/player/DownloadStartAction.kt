/*
 * Passes a newly created download task, its id and its video to the activity's
 * startDownloadService when run is called.
 */
package com.evdanex.video.ui.player

import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.model.Vod

/** 下载任务创建完成后启动下载服务 */
internal class DownloadStartAction(
    private val activity: PlayerActivity,
    private val taskId: Long,
    private val task: DownloadTaskEntity,
    private val vod: Vod
) {
    fun run() {
        activity.startDownloadService(taskId, task, vod)
    }
}
