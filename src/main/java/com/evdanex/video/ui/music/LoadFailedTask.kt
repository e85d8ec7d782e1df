package com.evdanex.video.ui.music

/**
 * This is the same id lookup as the other task loaders, and it also suspends.
 */
suspend fun MusicChartFragment.loadFailedTask(taskId: Long) = downloadManager.getTaskById(taskId)
