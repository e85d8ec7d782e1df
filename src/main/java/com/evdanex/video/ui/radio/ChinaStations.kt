/*
 * Fetches one page of stations with country code CN on the IO dispatcher. It tries the in-memory
 * cache first, then the API with failover, and stores the filtered result in memory and in
 * preferences. If the request fails, it returns the memory entry even if expired, then the stored
 * copy if younger than localCacheTtl, and otherwise rethrows.
 */
package com.evdanex.video.ui.radio

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取中国电台（limit, offset 分页）
 */
suspend fun RadioRepository.getChinaStations(
    limit: Int,
    offset: Int
): List<RadioStation> = withContext(Dispatchers.IO) {
    // Each limit and offset pair gets its own key, e.g. limit 20, offset 40 gives "china_20_40".
    val cacheKey = "china_${limit}_${offset}"
    RadioCache.get(RadioCache.latestStations, cacheKey)?.let { return@withContext it }

    try {
        val raw = RadioApiClient.withFailover { service ->
            service.searchStations(
                mapOf(
                    "countrycode" to "CN",
                    "limit" to limit.toString(),
                    "offset" to offset.toString(),
                    "hidebroken" to "true"
                )
            )
        }
        // Only the filtered list is cached and returned.
        val valid = filterValid(raw)
        RadioCache.put(RadioCache.latestStations, cacheKey, valid)
        // The "_time" entry written here is what the fallback age check reads.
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
                // A missing timestamp reads as 0, so the entry counts as very old.
                if (System.currentTimeMillis() - t <= localCacheTtl)
                    try {
                        // A parse failure yields null, so the original exception is rethrown.
                        gson.fromJson<List<RadioStation>?>(json, object : TypeToken<List<RadioStation>>() {}.type)
                    } catch (_: Exception) { null }
                else null
            }
            ?: throw e
    }
}
