/*
 * Asks the downloading adapter to show the given task as completed.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadStatus

fun MusicDownloadManagerFragment.onCompleted(taskId: Long) {
    // status 6: completed
    downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.COMPLETED)
}
