/*
 * Fetches one page of stations ordered by lastchange with reverse set, on the IO dispatcher. It
 * follows the same cache flow as the China list: memory cache, then the API with failover, then
 * storing the filtered result in both caches. On failure it falls back to expired memory data or
 * fresh stored data, and otherwise rethrows.
 */
package com.evdanex.video.ui.radio

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取最新添加的电台
 * 从更新时间（lastchange）最新的电台开始获取（分页）
 */
suspend fun RadioRepository.getLatestStations(limit: Int, offset: Int): List<RadioStation> = withContext(Dispatchers.IO) {
    // For example, limit 20 and offset 0 give "latest_20_0".
    val cacheKey = "latest_${limit}_$offset"
    // This shares the memory map with the China list, and the key prefixes keep the entries apart.
    RadioCache.get(RadioCache.latestStations, cacheKey)?.let { return@withContext it }

    try {
        val raw = RadioApiClient.withFailover { service ->
            service.searchStations(
                mapOf(
                    "order" to "lastchange",
                    "reverse" to "true",
                    "limit" to limit.toString(),
                    "offset" to offset.toString(),
                    "hidebroken" to "true"
                )
            )
        }
        // The filtered list, not the raw response, is what both caches hold.
        val valid = filterValid(raw)
        RadioCache.put(RadioCache.latestStations, cacheKey, valid)
        // The write with apply is asynchronous, and its "_time" entry feeds the fallback age
        // check.
        prefs.edit()
            .putString(cacheKey, gson.toJson(valid))
            .putLong("${cacheKey}_time", System.currentTimeMillis())
            .apply()
        valid
    } catch (e: Exception) {
        // 网络失败时回退到内存缓存（忽略过期）或未过期的本地缓存
        RadioCache.getIgnoreTtl(RadioCache.latestStations, cacheKey)
            ?: prefs.getString(cacheKey, null)?.let { json ->
                val t = prefs.getLong("${cacheKey}_time", 0)
                // The age must be within localCacheTtl, and a missing timestamp of 0 fails this.
                if (System.currentTimeMillis() - t <= localCacheTtl)
                    try {
                        // Corrupt JSON becomes null, which leads to rethrowing the network error.
                        gson.fromJson<List<RadioStation>?>(json, object : TypeToken<List<RadioStation>>() {}.type)
                    } catch (_: Exception) { null }
                else null
            }
            ?: throw e
    }
}
