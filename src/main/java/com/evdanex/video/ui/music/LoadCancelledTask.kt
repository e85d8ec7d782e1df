/*
 * Looks up a cancelled download task by id through a download manager, for the album screen and
 * the chart fragment.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

/**
 * 加载被取消的任务信息
 */
internal suspend fun loadCancelledTask(activity: AlbumDetailActivity, taskId: Long): MusicDownloadTaskEntity? {
    return activity.downloadManager.getTaskById(taskId)
}

/**
 * Uses the fragment's own downloadManager.
 */
suspend fun MusicChartFragment.loadCancelledTask(taskId: Long) = downloadManager.getTaskById(taskId)
