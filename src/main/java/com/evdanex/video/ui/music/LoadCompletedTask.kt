/*
 * Looks up a completed download task by id through each screen's download manager, with separate
 * entry points for the album, chart and search screens.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

/**
 * 加载已完成的任务信息
 */
internal suspend fun loadCompletedTask(activity: AlbumDetailActivity, taskId: Long): MusicDownloadTaskEntity? {
    return activity.downloadManager.getTaskById(taskId)
}

/**
 * The return type is inferred from getTaskById.
 */
suspend fun MusicChartFragment.loadCompletedTask(taskId: Long) = downloadManager.getTaskById(taskId)

/**
 * The search variant declares the nullable entity type explicitly.
 */
internal suspend fun MusicSearchFragment.loadCompletedTask(taskId: Long): MusicDownloadTaskEntity? {
    return downloadManager.getTaskById(taskId)
}
