/*
 * Pauses each active download task of the given video ids: its stored status becomes PAUSED, its
 * download service is cancelled on the main thread, and the caller's shared counter grows by one.
 */
package com.evdanex.video.ui.tv.fragment

import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.model.download.DownloadState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

private suspend fun pauseVodTasks(vodIds: Set<Int>, fragment: TvDownloadFragment, pausedCount: Ref.IntRef) {
    for (vodId in vodIds) {
        // Reads only the first emission of the task flow; a flow that ends without emitting is
        // treated as having no tasks.
        val tasks = fragment.database.downloadTaskDao().getByVodId(vodId).firstOrNull()
            ?: emptyList()
        for (task in tasks) {
            if (DownloadState.isActiveState(task.status)) {
                fragment.database.downloadTaskDao().updateStatus(
                    task.id,
                    DownloadStatus.PAUSED
                )
                // 在主线程取消下载服务
                withContext(Dispatchers.Main) {
                    fragment.cancelDownloadService(task.id)
                }
                pausedCount.element++
            }
        }
    }
}
