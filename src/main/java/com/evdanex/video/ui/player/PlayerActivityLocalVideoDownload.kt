/*
 * Marks the current video's download task whose local path matches as local.
 */
package com.evdanex.video.ui.player

import com.evdanex.video.data.db.AppDatabase
import kotlinx.coroutines.flow.first

/**
 * 查找本地路径匹配的下载任务并更新其标记
 */
private suspend fun PlayerActivity.markLocalVideoDownload(database: AppDatabase, localPath: String) {
    val tasks = database.downloadTaskDao().getByVodId(vodId).first()
    // Without a match nothing is written, and only the first match is updated.
    tasks.find { it.localPath == localPath }?.let { task ->
        database.downloadTaskDao().update(task.copy(isLocal = true))
    }
}
