/*
 * Pauses every active download task of the given vodIds: for each one it writes PAUSED to the
 * database, then cancels its download service on the main thread and increments the caller's
 * shared counter.
 */
package com.evdanex.video.ui.download

import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.model.download.DownloadState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

internal class BatchPauseDownloadBlock(
    private val vodIds: Set<Int>,
    private val fragment: DownloadFragment,
    private val pausedCount: Ref.IntRef
) {
    suspend fun run() {
        for (vodId in vodIds) {
            // Takes only the flow's first emission as a one-off snapshot, and treats a null result
            // as having no tasks.
            val tasks = fragment.database.downloadTaskDao().getByVodId(vodId).firstOrNull() ?: emptyList()
            for (task in tasks) {
                if (DownloadState.isActiveState(task.status)) {
                    fragment.database.downloadTaskDao().updateStatus(task.id, DownloadStatus.PAUSED)
                    withContext(Dispatchers.Main) {
                        fragment.cancelDownloadService(task.id)
                    }
                    pausedCount.element++
                }
            }
        }
    }
}
