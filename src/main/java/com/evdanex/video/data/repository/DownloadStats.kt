package com.evdanex.video.data.repository

/**
 * 下载统计信息
 */
data class DownloadStats(
    val totalCount: Int,
    val activeCount: Int,
    val completedCount: Int,
    val failedCount: Int,
    val pausedCount: Int,
    val waitingCount: Int
)
