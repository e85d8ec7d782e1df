package com.evdanex.video.ui.music

/**
 * Plain id lookup that suspends, so it must run inside a coroutine.
 */
suspend fun MusicChartFragment.loadCompletedTask(taskId: Long) = downloadManager.getTaskById(taskId)
