/*
 * Removes all downloads of each given video id: reads its tasks once, pauses active ones on the
 * main thread, deletes their files and temp directories, then drops the task and downloaded-video
 * rows.
 */
package com.evdanex.video.ui.download

import android.util.Log
import com.evdanex.video.data.model.download.DownloadState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

/**
 * 删除下载任务
 * 处理正在进行的任务，删除磁盘文件（视频文件+临时目录），
 * 以及 DownloadTaskEntity 和已下载视频的数据库记录
 */
suspend fun DownloadFragment.deleteDownloadTasks(vodIds: Set<Int>) {
    for (vodId in vodIds) {
        // firstOrNull takes only the current snapshot, so the loop never waits on later emissions,
        // and a flow with no emission gives an empty list.
        val tasks = database.downloadTaskDao().getByVodId(vodId).firstOrNull() ?: emptyList()

        // 先在主线程处理正在进行的任务
        for (task in tasks) {
            if (DownloadState.isActiveState(task.status)) {
                withContext(Dispatchers.Main) {
                    downloadManager.pauseDownload(task.taskId)
                }
            }
        }

        // 再删除磁盘文件（视频文件 + 临时目录）和数据库记录
        for (task in tasks) {
            task.localPath?.let { path ->
                val deleted = File(path).delete()
                // A failed or missing file is only logged, and the rest of the cleanup still runs.
                if (!deleted) {
                    Log.w("DownloadFragment", "文件删除失败: $path")
                }
            }
            task.tempDirPath?.let { tempDirPath ->
                val tempDir = File(tempDirPath)
                if (tempDir.exists()) {
                    tempDir.deleteRecursively()
                }
            }
        }
        database.downloadTaskDao().deleteByVodId(vodId)
        database.downloadedVodDao().deleteByVodId(vodId)
    }
}
