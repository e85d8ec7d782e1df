/*
 * Turns FFmpeg merge statistics into a percentage. It saves the value through the repository on
 * the manager's scope, shows it in the notification, and reports it to the callback on the main
 * handler.
 */
package com.evdanex.video.utils

import com.arthenica.ffmpegkit.Statistics
import com.arthenica.ffmpegkit.StatisticsCallback
import kotlinx.coroutines.launch

internal class MergeStatisticsCallback(
    private val totalDurationSec: Double,
    private val manager: M3U8DownloadManager,
    private val taskId: Long,
    private val vodName: String,
    private val episodeName: String
) : StatisticsCallback {
    override fun apply(statistics: Statistics) {
        // statistics.time is in milliseconds, so 30000 ms of a 60-second total gives 50. The
        // result is capped at 99, and an unknown total reports 0.
        val progress = if (totalDurationSec > 0)
            ((statistics.time / 1000.0 / totalDurationSec) * 100).toInt().coerceIn(0, 99)
        else 0
        manager.scope.launch {
            manager.downloadRepository.updateProgress(taskId, progress, 0L)
        }
        manager.notificationManager.updateProgress(taskId, "$vodName - $episodeName (合成中)", progress)
        manager.mainHandler.post {
            manager.callback?.onProgress(taskId, progress, 0, 0)
        }
    }
}
