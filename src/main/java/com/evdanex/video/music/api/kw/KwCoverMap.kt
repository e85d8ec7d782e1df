/*
 * Fetches all covers concurrently on the IO dispatcher, mapping each song id to its cover URL.
 */
package com.evdanex.video.music.api.kw

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun kwCoverMap(
    musicListRaw: List<KwBangInfoResponse.MusicItem>,
    completedCount: AtomicInteger,
    onProgress: ((Int) -> Unit)?
): Map<String, String> = coroutineScope {
    // Duplicate ids keep the later list item's URL, since toMap lets later pairs win.
    musicListRaw.map { item ->
        async(Dispatchers.IO) {
            fetchCover(item, completedCount, musicListRaw, onProgress)
        }
    }.awaitAll().toMap()  // 最终转换为 Map<String, String>
}
