/*
 * Restarts downloads for a set of videos. Each task in a restartable status is marked queued in
 * the database, then the download service is started in the foreground with that task's id, and
 * the caller's shared counter is incremented.
 */
package com.evdanex.video.ui.tv.fragment

import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.service.DownloadService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

private suspend fun batchStartDownload(fragment: TvDownloadFragment, vodIds: Set<Int>, startedCount: Ref.IntRef) {
    for (vodId in vodIds) {
        // Only the first emission of the task flow is read; if there is none, the video is treated
        // as having no tasks.
        val tasks = fragment.database.downloadTaskDao().getByVodId(vodId).firstOrNull() ?: emptyList()
        for (task in tasks) {
            // Only tasks in a restartable status are queued again (status 2).
            if (task.status == DownloadStatus.PENDING || task.status == DownloadStatus.PAUSED ||
                task.status == DownloadStatus.FAILED || task.status == DownloadStatus.WAITING_NETWORK ||
                task.status == DownloadStatus.WAITING_WIFI) {
                // The status is written before the service is started.
                fragment.database.downloadTaskDao().updateStatus(task.id, DownloadStatus.QUEUED)
                // The context lookup and service start run on the main thread.
                withContext(Dispatchers.Main) {
                    val intent = android.content.Intent(fragment.requireContext(), DownloadService::class.java).apply {
                        action = DownloadService.ACTION_START_DOWNLOAD
                        putExtra(DownloadService.EXTRA_TASK_ID, task.id)
                    }
                    fragment.requireContext().startForegroundService(intent)
                }
                startedCount.element++
            }
        }
    }
}
