/*
 * Removes the given vods' downloads: stops active tasks, deletes their files and temp folders,
 * then removes the task and downloaded-vod rows for each vod.
 */
package com.evdanex.video.ui.tv.fragment

import android.util.Log
import com.evdanex.video.data.model.download.DownloadState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

// 批量删除下载任务
private suspend fun TvDownloadFragment.deleteDownload(vodIds: Set<Int>) {
    for (vodId in vodIds) {
        // 先取消所有活跃的下载任务
        val tasks = database.downloadTaskDao().getByVodId(vodId).firstOrNull() ?: emptyList()
        tasks.forEach { task ->
            if (DownloadState.isActiveState(task.status)) {
                // Only stopping the download is switched to the main dispatcher.
                withContext(Dispatchers.Main) {
                    stopActiveDownload(task)
                }
            }
        }
        // 然后删除文件
        tasks.forEach { task ->
            task.localPath?.let { path ->
                val file = File(path)
                // A failed file delete just logs a warning; the database rows below are still
                // removed.
                if (!file.delete()) {
                    Log.w("TvDownloadFragment", "文件删除失败: $path")
                }
            }
            task.tempDirPath?.let { dir ->
                val tempDir = File(dir)
                if (tempDir.exists()) tempDir.deleteRecursively()
            }
        }
        database.downloadTaskDao().deleteByVodId(vodId)
        database.downloadedVodDao().deleteByVodId(vodId)
    }
}
