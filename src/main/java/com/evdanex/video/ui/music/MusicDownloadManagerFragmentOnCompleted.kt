package com.evdanex.video.ui.music

/**
 * Marks the adapter row directly, without waiting for getActiveTasks to emit.
 */
fun MusicDownloadManagerFragment.onCompleted(taskId: Long) {
    // status 6: completed
    downloadingAdapter.updateStatus(taskId, 6)
}
