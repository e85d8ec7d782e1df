package com.evdanex.video.ui.download

import kotlinx.coroutines.flow.collectLatest

/**
 * 加载下载任务列表。
 * 使用协程 Flow 的 collectLatest 监听数据库变化，每次发射新值时处理并显示任务。
 */
suspend fun DownloadFragment.loadDownloadTasks() {
    // Never returns while the flow is open; a newer list cancels unfinished processing.
    database.downloadTaskDao().getAll().collectLatest { tasks ->
        processAndDisplayTasks(tasks)
    }
}
