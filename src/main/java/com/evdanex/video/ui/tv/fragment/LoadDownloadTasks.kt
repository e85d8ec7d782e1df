/*
 * Displays each emitted task list; a newer list cancels processing of the older one.
 */
package com.evdanex.video.ui.tv.fragment

import kotlinx.coroutines.flow.collectLatest

// 加载下载任务列表
internal suspend fun TvDownloadFragment.loadDownloadTasks() {
    database.downloadTaskDao().getAll().collectLatest { tasks ->
        processAndDisplayTasks(tasks)
    }
}
