/*
 * Starts one IO coroutine per id batch in the given scope, all sharing one completion counter,
 * then waits for all of them; results keep batch order, each paired with its index.
 */
package com.evdanex.video.music.api.netease

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun NeteaseSearchHandler.fetchPlaylistBatches(
    scope: CoroutineScope, batches: List<List<String>>,
    completedCount: AtomicInteger, onProgress: ((Int) -> Unit)?
): List<Pair<Int, NeteaseSongDetailResponse>> {
    val jobs = batches.mapIndexed { idx, batch ->
        scope.async(Dispatchers.IO) { fetchBatchDetail(batch, completedCount, batches, onProgress, idx) }
    }
    return jobs.awaitAll()
}
