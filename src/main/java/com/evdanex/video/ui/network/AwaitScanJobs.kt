/*
 * Suspends until every scan job in the list finishes, returning one Unit per job.
 */
package com.evdanex.video.ui.network

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

/**
 * 等待所有子网段扫描任务完成。
 */
internal suspend fun awaitScanJobs(scanJobs: List<Deferred<Unit>>): List<Unit> {
    return scanJobs.awaitAll()
}
