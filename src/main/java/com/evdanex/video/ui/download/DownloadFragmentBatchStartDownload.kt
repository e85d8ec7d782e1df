package com.evdanex.video.ui.download

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

/**
 * 批量开始下载
 */
internal suspend fun DownloadFragment.batchStartDownloadLoop(vodIds: Set<Int>, startedCount: Ref.IntRef) {
    for (vodId in vodIds) {
        // Only the first emission is read; a flow that ends without one counts as no tasks.
        val allTasks = database.downloadTaskDao().getByVodId(vodId).firstOrNull() ?: emptyList()
        allTasks.forEach { task ->
            if (task.status == 1 || 
                task.status == 5 ||
                task.status == 7 ||
                task.status == 9 ||
                task.status == 10) {
                // Status is set to 2 before the download starts on the main thread.
                database.downloadTaskDao().updateStatus(task.id, 2)
                withContext(Dispatchers.Main) { startDownloadOnMain(task) }
                // The counter is shared with the caller and totals starts across all vodIds.
                startedCount.element += 1
            }
        }
    }
}
