/*
 * Fetches one song's cover URL and reports shared progress; errors or non-http replies leave the
 * URL empty instead of throwing.
 */
package com.evdanex.video.music.api.kw

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun fetchCover(
    item: KwBangInfoResponse.MusicItem,
    completedCount: AtomicInteger,
    musicListRaw: List<KwBangInfoResponse.MusicItem>,
    onProgress: ((Int) -> Unit)?
): Pair<String, String> {
    var coverUrl = ""
    try {
        val imageResponse = KwRetrofitClient.imageApiService.getSongImage(musicId = item.id)
        val imageText = imageResponse.string().trim()
        if (imageText.isNotEmpty() && imageText.startsWith("http")) {
            coverUrl = imageText
        }
    } catch (e: Exception) {
        // Caught here so one failed fetch does not fail the whole batch.
        Log.w("KwSearchHandler", "获取歌曲封面失败: ${item.id}, ${e.message}")
    }

    // The counter is shared across concurrent calls, so 3 done of 12 reports 25 percent.
    val progress = (completedCount.incrementAndGet() * 100 / musicListRaw.size).coerceIn(0, 100)
    onProgress?.invoke(progress)

    // 每个任务返回自己的 (id, coverUrl)
    return item.id to coverUrl
}
