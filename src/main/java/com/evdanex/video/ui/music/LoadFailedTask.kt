/*
 * Lets the chart and search fragments each look up a stored download task by id through their
 * download manager.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

suspend fun MusicChartFragment.loadFailedTask(taskId: Long) = downloadManager.getTaskById(taskId)

internal suspend fun MusicSearchFragment.loadFailedTask(taskId: Long): MusicDownloadTaskEntity? {
    return downloadManager.getTaskById(taskId)
}
