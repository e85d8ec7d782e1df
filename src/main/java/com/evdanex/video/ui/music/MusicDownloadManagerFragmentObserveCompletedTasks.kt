/*
 * Suspends while collecting completed tasks, handing each emitted list to the collector.
 */
package com.evdanex.video.ui.music

/**
 * 监听已完成任务 — 收集全部完成任务，更新品质分类标签，应用过滤
 */
internal suspend fun MusicDownloadManagerFragment.observeCompletedTasks() {
    downloadRepository.getCompletedTasks().collect(MusicDownloadManagerFragmentCompletedTasksCollector(this))
}
