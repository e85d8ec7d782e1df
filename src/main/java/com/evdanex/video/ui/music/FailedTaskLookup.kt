/*
 * Fetches the download task with this id from the activity's download manager.
 */
package com.evdanex.video.ui.music

suspend fun failedTaskLookup(activity: AlbumDetailActivity, taskId: Long) =
    activity.downloadManager.getTaskById(taskId)
