/*
 * Restarts downloads in batch: for each video id it reads the tasks, moves every pending, paused,
 * failed or network/Wi-Fi-waiting task to queued, starts it on the main thread, and adds it to the
 * caller's counter.
 */
package com.evdanex.video.ui.download

import com.evdanex.video.data.db.entity.DownloadStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

/**
 * 批量开始下载
 */
internal suspend fun DownloadFragment.batchStartDownloadLoop(vodIds: Set<Int>, startedCount: Ref.IntRef) {
    for (vodId in vodIds) {
        // firstOrNull takes only the flow's first emission, so this is a one-time snapshot.
        val allTasks = database.downloadTaskDao().getByVodId(vodId).firstOrNull() ?: emptyList()
        allTasks.forEach { task ->
            if (task.status == DownloadStatus.PENDING || 
                task.status == DownloadStatus.PAUSED ||
                task.status == DownloadStatus.FAILED ||
                task.status == DownloadStatus.WAITING_NETWORK ||
                task.status == DownloadStatus.WAITING_WIFI) {
                database.downloadTaskDao().updateStatus(task.id, DownloadStatus.QUEUED)
                withContext(Dispatchers.Main) { startDownloadOnMain(task) }
                startedCount.element += 1
            }
        }
    }
}
