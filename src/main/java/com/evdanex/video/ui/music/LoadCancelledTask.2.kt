package com.evdanex.video.ui.music

/**
 * Suspends, so call it from a coroutine; it looks up the task by id only.
 */
suspend fun MusicChartFragment.loadCancelledTask(taskId: Long) = downloadManager.getTaskById(taskId)
