/*
 * Forwards a task's progress and speed values to the fragment's downloading adapter.
 */
package com.evdanex.video.ui.music

/**
 * 进度更新动作。
 */
internal class ProgressUpdate(
    private val fragment: MusicDownloadManagerFragment,
    private val taskId: Long,
    private val progress: Int,
    private val speed: Long
) {
    fun invoke() {
        fragment.downloadingAdapter.updateProgress(taskId, progress, speed)
    }
}
