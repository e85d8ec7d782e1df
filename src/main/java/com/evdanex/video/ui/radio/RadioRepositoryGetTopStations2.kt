/*
 * Returns a page of top radio stations for a user language. It checks the in-memory cache first,
 * then queries one or more sources through failover, merges and shuffles the results, and stores
 * them in memory and in SharedPreferences. If anything on that path throws, it falls back to the
 * in-memory entry regardless of age, then to the persisted JSON while it is younger than the
 * repository's local TTL, and otherwise rethrows the original error.
 */
package com.evdanex.video.ui.radio

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope

internal class RadioRepositoryGetTopStations2(
    private val limit: Int,
    private val offset: Int,
    private val userLanguage: String,
    private val repository: RadioRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<RadioStation> {
        // One key serves the memory cache, the persisted JSON and its "<key>_time" timestamp; for
        // example limit 20, offset 0 and "zh" give "top_20_0_zh".
        val cacheKey = "top_${limit}_${offset}_$userLanguage"
        // A hit that RadioCache still returns skips the network entirely.
        RadioCache.get(RadioCache.topStations, cacheKey)?.let { return it }
        // Each source is asked for up to limit stations, so "es" merges up to 4 × limit entries.
        // distinctBy keeps the first station per stationuuid, and the shuffle happens before
        // trimming, so the result is a random subset.
        try {
            // 按用户语言依次拉取多个来源（带 failover），合并去重后打乱；其他语言只拉一个来源
            val data = when (userLanguage) {
                "zh" -> (RadioApiClient.withFailover { byLang1(limit, offset) } +
                    RadioApiClient.withFailover { byCountry(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "es" -> (RadioApiClient.withFailover { byLang2(limit, offset) } +
                    RadioApiClient.withFailover { byES(limit, offset) } +
                    RadioApiClient.withFailover { byMX(limit, offset) } +
                    RadioApiClient.withFailover { byAR(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "fr" -> (RadioApiClient.withFailover { byLang3(limit, offset) } +
                    RadioApiClient.withFailover { byFR(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "de" -> (RadioApiClient.withFailover { byLang4(limit, offset) } +
                    RadioApiClient.withFailover { byDE(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "ja" -> (RadioApiClient.withFailover { byLang5(limit, offset) } +
                    RadioApiClient.withFailover { byJP(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "ko" -> (RadioApiClient.withFailover { byLang6(limit, offset) } +
                    RadioApiClient.withFailover { byKR(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "ru" -> (RadioApiClient.withFailover { byLang7(limit, offset) } +
                    RadioApiClient.withFailover { byRU(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "pt" -> (RadioApiClient.withFailover { byLang8(limit, offset) } +
                    RadioApiClient.withFailover { byBR(limit, offset) } +
                    RadioApiClient.withFailover { byPT(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "it" -> (RadioApiClient.withFailover { byLang9(limit, offset) } +
                    RadioApiClient.withFailover { byIT(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "hi" -> (RadioApiClient.withFailover { byLang10(limit, offset) } +
                    RadioApiClient.withFailover { byIN(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "th" -> (RadioApiClient.withFailover { byLang11(limit, offset) } +
                    RadioApiClient.withFailover { byTH(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                "vi" -> (RadioApiClient.withFailover { byLang12(limit, offset) } +
                    RadioApiClient.withFailover { byVN(limit, offset) })
                    .distinctBy { it.stationuuid }
                    .shuffled()
                else -> RadioApiClient.withFailover { byLang13(limit, offset) }
            }
            // Trimming happens after validity filtering, so fewer than limit valid stations yield
            // a shorter list; an empty list is still cached and returned.
            val filtered = repository.filterValid(data).take(limit)
            // The trimmed list is what gets cached, so repeated calls with the same key return the
            // same shuffled order while the entry lasts.
            RadioCache.put(RadioCache.topStations, cacheKey, filtered)
            // 写本地缓存，网络失败时回退使用
            repository.prefs.edit()
                .putString(cacheKey, repository.gson.toJson(filtered))
                .putLong("${cacheKey}_time", System.currentTimeMillis())
                .apply()
            // Any exception from fetching, filtering or persisting reaches the catch below instead
            // of returning.
            return filtered
        } catch (e: Exception) {
            // The first fallback ignores the memory TTL, so an expired entry is preferred over the
            // persisted copy.
            RadioCache.getIgnoreTtl(RadioCache.topStations, cacheKey)?.let { return it }
            var cached: List<RadioStation>? = null
            repository.prefs.getString(cacheKey, null)?.let { json ->
                val t = repository.prefs.getLong("${cacheKey}_time", 0L)
                if (System.currentTimeMillis() - t <= repository.localCacheTtl) {
                    try {
                        // A JSON parse failure is swallowed and leaves cached null, which leads to
                        // the rethrow below.
                        cached = repository.gson.fromJson<List<RadioStation>>(
                            json,
                            object : TypeToken<List<RadioStation>>() {}.type,
                        )
                    } catch (_: Exception) {}
                }
            }
            // Callers see the original fetch error only when neither cache produced a list.
            return cached ?: throw e
        }
    }
}
