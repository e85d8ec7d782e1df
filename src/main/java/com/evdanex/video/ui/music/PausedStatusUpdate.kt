/*
 * Marks a task as paused in the fragment's downloading adapter, with no toast and no change to the
 * task record.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadStatus

/**
 * 暂停状态更新操作。
 */
internal class PausedStatusUpdate(
    private val fragment: MusicDownloadManagerFragment,
    private val taskId: Long
) {
    fun invoke() {
        fragment.downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.PAUSED)
    }
}
