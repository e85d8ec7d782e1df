/*
 * Asks the downloading adapter to show the given task as cancelled.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadStatus

fun MusicDownloadManagerFragment.onCancelled(taskId: Long) {
    // status 8: cancelled
    downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.CANCELLED)
}
