/*
 * Carries six counts of music download tasks, the same fields as DownloadStats.
 */
package com.evdanex.video.data.repository

data class MusicDownloadStats(
    val totalCount: Int,
    val activeCount: Int,
    val completedCount: Int,
    val failedCount: Int,
    val pausedCount: Int,
    val waitingCount: Int
)
