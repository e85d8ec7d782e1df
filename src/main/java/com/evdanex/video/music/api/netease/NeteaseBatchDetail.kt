/*
 * Fetches details for one id batch with retries, marks it done in the shared counter, reports
 * progress and returns the response tagged with its batch index.
 */
package com.evdanex.video.music.api.netease

import java.util.concurrent.atomic.AtomicInteger

suspend fun NeteaseSearchHandler.fetchBatchDetail(
    batch: List<String>, completedCount: AtomicInteger,
    batches: List<List<String>>, onProgress: ((Int) -> Unit)?,
    batchIndex: Int
): Pair<Int, NeteaseSongDetailResponse> {
    val ids = batch.joinToString(",")
    val request = mapOf("ids" to ids)
    val response = executeWithRetry {
        it.getSongDetail(request, System.currentTimeMillis())
    }
    val current = completedCount.incrementAndGet()
    // Batch progress fills the range from 10 to 100 percent
    onProgress?.invoke((10 + current * 90 / batches.size).coerceIn(0, 100))
    return Pair(batchIndex, response)
}
