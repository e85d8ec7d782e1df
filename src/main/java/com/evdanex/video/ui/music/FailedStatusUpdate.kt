package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.data.db.entity.MusicDownloadStatus

/**
 * Failed status update action; marks the task as failed and shows the error.
 */
internal class FailedStatusUpdate(
    private val fragment: MusicDownloadManagerFragment,
    private val taskId: Long,
    private val error: String
) {
    /**
     * Marks the row with status 7, then shows a toast that includes the error text.
     */
    fun invoke() {
        fragment.downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.FAILED)
        // requireContext throws if the fragment is no longer attached, so call this only while it
        // is attached.
        Toast.makeText(fragment.requireContext(), "下载失败: $error", Toast.LENGTH_SHORT).show()
    }
}
