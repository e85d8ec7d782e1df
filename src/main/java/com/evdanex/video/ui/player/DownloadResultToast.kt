/*
 * Chooses one of four toasts for a batch download request from how many tasks were added and which
 * failed; only the failure count appears in the text, never the failed entries.
 */
package com.evdanex.video.ui.player

import android.widget.Toast

/** 批量下载结果Toast */
internal class DownloadResultToast(
    private val activity: PlayerActivity,
    private val addedCount: Int,
    private val failedTasks: List<String>
) {
    fun run() {
        if (addedCount > 0 && failedTasks.isEmpty()) {
            Toast.makeText(activity, "成功添加 $addedCount 个下载任务", Toast.LENGTH_SHORT).show()
        } else if (addedCount > 0 && failedTasks.isNotEmpty()) {
            // Mixed outcome, e.g. 3 added and 2 failed, gets the long toast so both numbers stay
            // readable.
            Toast.makeText(activity, "添加 $addedCount 个任务，${failedTasks.size} 个失败", Toast.LENGTH_LONG).show()
        } else if (addedCount == 0 && failedTasks.isEmpty()) {
            Toast.makeText(activity, "所选剧集已在下载列表中", Toast.LENGTH_SHORT).show()
        } else {
            // Reached when nothing was added but failures exist, or when addedCount is negative.
            Toast.makeText(activity, "添加失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }
}
