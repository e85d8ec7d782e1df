/*
 * Fetches radio stations and the country, language and tag lists through
 * RadioApiClient.withFailover, always on the IO dispatcher, and layers two caches over the
 * network. The first cache is RadioCache in memory. The second is JSON lists kept in
 * SharedPreferences with a seven-day age limit. Search and the three list lookups write both
 * caches on success; on a network failure they try the memory entry regardless of its TTL, then
 * the stored copy, and only then rethrow. Top, latest and China lists use only the memory cache,
 * while the remaining calls go straight to the network, and most station results drop entries
 * whose name is blank.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RadioRepository(private val context: Context) {

    /**
     * Private preferences file holding each cached list as a JSON string under its key, plus a
     * "<key>_time" long recording when it was written.
     */
    internal val prefs = context.getSharedPreferences("radio_cache", Context.MODE_PRIVATE)
    internal val gson = Gson()
    /**
     * Maximum age of a stored list in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    internal val localCacheTtl = 7 * 24 * 60 * 60 * 1000L // 7 days

    /** 过滤掉无效/空电台（name 为空或空白） */
    internal fun filterValid(stations: List<RadioStation>): List<RadioStation> =
        stations.filter { it.name.isNotBlank() }

    // ---- Local file cache helpers ----
    private inline fun <reified T> getLocalCache(key: String): List<T>? {
        // Returns null when nothing is stored, so callers fall through to the next source.
        val json = prefs.getString(key, null) ?: return null
        // A missing timestamp reads as 0, which makes the entry look older than the TTL and so
        // treats it as expired.
        val cachedAt = prefs.getLong("${key}_time", 0)
        if (System.currentTimeMillis() - cachedAt > localCacheTtl) return null
        return try {
            // T is reified so the TypeToken keeps the element type; without it Gson could not
            // rebuild the list as that element type.
            val type = object : com.google.gson.reflect.TypeToken<List<T>>() {}.type
            // Malformed JSON is swallowed and reported as a miss rather than failing the caller.
            gson.fromJson<List<T>>(json, type)
        } catch (_: Exception) { null }
    }

    private fun <T> saveLocalCache(key: String, list: List<T>) {
        val json = gson.toJson(list)
        // The value and its timestamp go into one edit, so they are written together; apply()
        // saves in the background without blocking.
        prefs.edit().putString(key, json).putLong("${key}_time", System.currentTimeMillis()).apply()
    }

    /**
     * Builds a stable key from only the non-null parameters in a fixed order, e.g. name="jazz",
     * limit=20 gives "name=jazz&lim=20". The same string keys both the memory cache and the
     * preferences entry.
     */
    private fun RadioSearchParams.toCacheKey(): String {
        return listOfNotNull(
            name?.let { "name=$it" },
            country?.let { "country=$it" },
            countrycode?.let { "cc=$it" },
            language?.let { "lang=$it" },
            tag?.let { "tag=$it" },
            codec?.let { "codec=$it" },
            order?.let { "order=$it" },
            reverse?.let { "rev=$it" },
            offset?.let { "off=$it" },
            limit?.let { "lim=$it" },
            hidebroken?.let { "hb=$it" }
        ).joinToString("&")
    }

    /** Search stations with full parameter support and caching */
    suspend fun searchStations(params: RadioSearchParams): List<RadioStation> = withContext(Dispatchers.IO) {
        val cacheKey = params.toCacheKey()
        // A fresh memory hit skips the network entirely; the stored copy is not consulted before
        // the network here, only after a failure.
        RadioCache.get(RadioCache.searchResults, cacheKey)?.let { return@withContext it }

        // Memory first, then network; on failure fall back to stale memory or local cache
        val query = mutableMapOf<String, String>()
        // The query uses the full API parameter names, unlike the short forms used in the cache
        // key; null parameters are left out of the request.
        params.name?.let { query["name"] = it }
        params.country?.let { query["country"] = it }
        params.countrycode?.let { query["countrycode"] = it }
        params.language?.let { query["language"] = it }
        params.tag?.let { query["tag"] = it }
        params.codec?.let { query["codec"] = it }
        params.order?.let { query["order"] = it }
        params.reverse?.let { query["reverse"] = it.toString() }
        params.offset?.let { query["offset"] = it.toString() }
        params.limit?.let { query["limit"] = it.toString() }
        params.hidebroken?.let { query["hidebroken"] = it.toString() }
        try {
            // Only the filtered list is cached, so blank-named stations never reach either cache.
            val result = filterValid(RadioApiClient.withFailover { api -> api.searchStations(query) })
            RadioCache.put(RadioCache.searchResults, cacheKey, result)
            saveLocalCache(cacheKey, result)
            result
        } catch (e: Exception) {
            // Fallback order on failure: the memory entry even if expired, then a stored copy
            // within seven days, otherwise the original exception is rethrown.
            RadioCache.getIgnoreTtl(RadioCache.searchResults, cacheKey)
                ?: getLocalCache(cacheKey)
                ?: throw e
        }
    }

    /** 获取当前最热门的电台 — 根据语言优化展示 (带缓存) */
    suspend fun getTopStations(limit: Int = 50, offset: Int = 0, userLanguage: String = "zh"): List<RadioStation> =
        withContext(Dispatchers.IO) {
            // Limit, offset and language are all part of the key, so each combination is cached
            // separately.
            val cacheKey = "top_${limit}_${offset}_$userLanguage"
            val cached = RadioCache.get(RadioCache.topStations, cacheKey)
            // A hit is sliced to the window [offset, offset+limit), capped at the list size. For
            // example, offset 0, limit 50 and 42 cached stations returns items 0 to 41.
            if (cached != null) return@withContext cached.subList(offset, minOf(offset + limit, cached.size))

            // Each language branch asks for stations from a few countries first and then appends
            // the global top list. Duplicates are removed by stationuuid, so the first,
            // country-specific copy of a station wins.
            val stations = when (userLanguage) {
                "en" -> {
                    // 英文用户：优先展示英语国家电台
                    val us = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("US", 50, 0) } } catch (_: Exception) { emptyList() }
                    // Each country request has its own try, so one failing country just
                    // contributes an empty list.
                    val uk = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("GB", 30, 0) } } catch (_: Exception) { emptyList() }
                    val gb = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("PT", 20, 0) } } catch (_: Exception) { emptyList() }
                    // The global top request is not guarded. If it fails, the whole method throws,
                    // even when the country lists succeeded.
                    val top = RadioApiClient.withFailover { api -> api.getTopStations(100, 0) }
                    (us + uk + gb + top).distinctBy { it.stationuuid }.take(limit).filter { it.name.isNotBlank() }
                }
                "ja" -> {
                    val jp = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("JP", 100, 0) } } catch (_: Exception) { emptyList() }
                    // Same pattern as the English branch: a single country list of up to 100
                    // stations, followed by the global top 100.
                    val top = RadioApiClient.withFailover { api -> api.getTopStations(100, 0) }
                    (jp + top).distinctBy { it.stationuuid }.take(limit).filter { it.name.isNotBlank() }
                }
                "fr" -> {
                    // Per-country requests sum to 130 stations before merging with the top 100.
                    val fr = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("FR", 80, 0) } } catch (_: Exception) { emptyList() }
                    val bel = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("BE", 30, 0) } } catch (_: Exception) { emptyList() }
                    val ch = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("CH", 20, 0) } } catch (_: Exception) { emptyList() }
                    val top = RadioApiClient.withFailover { api -> api.getTopStations(100, 0) }
                    (fr + bel + ch + top).distinctBy { it.stationuuid }.take(limit).filter { it.name.isNotBlank() }
                }
                "de" -> {
                    // Per-country requests sum to 130 stations before merging with the top 100.
                    val de = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("DE", 80, 0) } } catch (_: Exception) { emptyList() }
                    val at = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("AT", 30, 0) } } catch (_: Exception) { emptyList() }
                    val ch = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("CH", 20, 0) } } catch (_: Exception) { emptyList() }
                    val top = RadioApiClient.withFailover { api -> api.getTopStations(100, 0) }
                    (de + at + ch + top).distinctBy { it.stationuuid }.take(limit).filter { it.name.isNotBlank() }
                }
                "es" -> {
                    // Per-country requests sum to 130 stations before merging with the top 100.
                    val es = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("ES", 80, 0) } } catch (_: Exception) { emptyList() }
                    val mex = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("MX", 30, 0) } } catch (_: Exception) { emptyList() }
                    val ar = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("AR", 20, 0) } } catch (_: Exception) { emptyList() }
                    val top = RadioApiClient.withFailover { api -> api.getTopStations(100, 0) }
                    (es + mex + ar + top).distinctBy { it.stationuuid }.take(limit).filter { it.name.isNotBlank() }
                }
                "ko" -> {
                    // Same pattern as the Japanese branch: one country list of up to 100 stations,
                    // then the global top 100.
                    val kr = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("KR", 100, 0) } } catch (_: Exception) { emptyList() }
                    val top = RadioApiClient.withFailover { api -> api.getTopStations(100, 0) }
                    (kr + top).distinctBy { it.stationuuid }.take(limit).filter { it.name.isNotBlank() }
                }
                "zh" -> {
                    // 中文用户：优先展示中文电台
                    val zhCn = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("CN", 80, 0) } } catch (_: Exception) { emptyList() }
                    // Hong Kong stations follow the mainland list, so they rank after it once
                    // duplicates are removed.
                    val hk = try { RadioApiClient.withFailover { api -> api.getStationsByCountry("HK", 40, 0) } } catch (_: Exception) { emptyList() }
                    // Stations coded CN are dropped from the global list because the mainland
                    // request already supplies them first.
                    val top = RadioApiClient.withFailover { api -> api.getTopStations(50, 0) }.filter { it.countrycode != "CN" }
                    (zhCn + hk + top).distinctBy { it.stationuuid }.take(limit).filter { it.name.isNotBlank() }
                }
                else -> RadioApiClient.withFailover { api -> api.getTopStations(limit, offset) }.filter { it.name.isNotBlank() }
            }
            RadioCache.put(RadioCache.topStations, cacheKey, stations)
            // With offset 0 the whole list is returned as built; otherwise it is sliced the same
            // way as a cache hit.
            if (offset > 0) stations.subList(offset, minOf(offset + limit, stations.size)) else stations
        }

    /** 获取最近新增的热门电台 */
    suspend fun getLatestStations(limit: Int = 50, offset: Int = 0): List<RadioStation> =
        withContext(Dispatchers.IO) {
            val cacheKey = "latest_${limit}_$offset"
            val cached = RadioCache.get(RadioCache.latestStations, cacheKey)
            // A memory hit is returned as is, with no extra slicing, because limit and offset are
            // already in the key.
            if (cached != null) return@withContext cached

            val stations = RadioApiClient.withFailover { api -> api.getLatestStations(limit, offset) }.filter { it.name.isNotBlank() }
            RadioCache.put(RadioCache.latestStations, cacheKey, stations)
            stations
        }

    /** 获取中国电台 */
    suspend fun getChinaStations(limit: Int = 50, offset: Int = 0): List<RadioStation> =
        withContext(Dispatchers.IO) {
            val cacheKey = "china_${limit}_$offset"
            val cached = RadioCache.get(RadioCache.chinaStations, cacheKey)
            if (cached != null) return@withContext cached

            // Filters by country name rather than by code, and asks the server to hide broken
            // stations.
            val query = mapOf(
                "country" to "China",
                "hidebroken" to "true",
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )
            // Only the memory cache is used here; a network failure propagates out to the caller.
            val stations = RadioApiClient.withFailover { api -> api.searchStations(query) }.filter { it.name.isNotBlank() }
            RadioCache.put(RadioCache.chinaStations, cacheKey, stations)
            stations
        }

    /** 获取指定国家的电台 */
    suspend fun getStationsByCountry(code: String, limit: Int = 50, offset: Int = 0): List<RadioStation> =
        withContext(Dispatchers.IO) {
            // No caching at all; every call goes to the network, and failures propagate.
            filterValid(RadioApiClient.withFailover { api -> api.getStationsByCountry(code, limit, offset) })
        }

    /** 获取国家列表 (带缓存) */
    suspend fun getCountries(): List<RadioCountry> = withContext(Dispatchers.IO) {
        // Unlike search, this checks the stored copy before the network, so a list saved within
        // seven days avoids a request.
        RadioCache.get(RadioCache.countries, "countries")?.let { return@withContext it }
        getLocalCache<RadioCountry>("countries")?.let { return@withContext it }
        try {
            // Country entries are cached unfiltered; the blank-name filter applies only to
            // stations.
            val result = RadioApiClient.withFailover { api -> api.getCountries() }
            RadioCache.put(RadioCache.countries, "countries", result)
            saveLocalCache("countries", result)
            result
        } catch (e: Exception) {
            RadioCache.getIgnoreTtl(RadioCache.countries, "countries")
                ?: getLocalCache("countries")
                ?: throw e
        }
    }

    /** 获取语言列表 (带缓存) */
    suspend fun getLanguages(): List<RadioLanguage> = withContext(Dispatchers.IO) {
        // Same order as countries: memory, then stored copy, then network, then the fallbacks on
        // failure.
        RadioCache.get(RadioCache.languages, "languages")?.let { return@withContext it }
        getLocalCache<RadioLanguage>("languages")?.let { return@withContext it }
        try {
            val result = RadioApiClient.withFailover { api -> api.getLanguages() }
            RadioCache.put(RadioCache.languages, "languages", result)
            saveLocalCache("languages", result)
            result
        } catch (e: Exception) {
            RadioCache.getIgnoreTtl(RadioCache.languages, "languages")
                ?: getLocalCache("languages")
                ?: throw e
        }
    }

    /** 获取随机电台 */
    suspend fun getRandomStations(limit: Int = 10): List<RadioStation> = withContext(Dispatchers.IO) {
        // Not cached, since each call is meant to return a new random set.
        filterValid(RadioApiClient.withFailover { api -> api.getRandomStations(limit) })
    }

    /** 按标签搜索 */
    suspend fun getStationsByTag(tag: String, limit: Int = 50, offset: Int = 0): List<RadioStation> =
        withContext(Dispatchers.IO) {
            filterValid(RadioApiClient.withFailover { api -> api.getStationsByTag(tag, limit, offset) })
        }

    /** 根据 UUID 获取电台 */
    suspend fun getStationByUUID(uuid: String): RadioStation? = withContext(Dispatchers.IO) {
        // The lookup returns a list; an empty list becomes null instead of an error.
        RadioApiClient.withFailover { api -> api.getStationByUUID(uuid) }.firstOrNull()
    }

    /** 获取标签列表 (带缓存) */
    suspend fun getTags(): List<RadioTag> = withContext(Dispatchers.IO) {
        // Same memory, stored copy, network and fallback order as the country and language lists.
        RadioCache.get(RadioCache.tags, "tags")?.let { return@withContext it }
        getLocalCache<RadioTag>("tags")?.let { return@withContext it }
        try {
            val result = RadioApiClient.withFailover { api -> api.getTags() }
            RadioCache.put(RadioCache.tags, "tags", result)
            saveLocalCache("tags", result)
            result
        } catch (e: Exception) {
            RadioCache.getIgnoreTtl(RadioCache.tags, "tags")
                ?: getLocalCache("tags")
                ?: throw e
        }
    }

    /** 记录电台点击 */
    suspend fun recordClick(uuid: String) {
        withContext(Dispatchers.IO) {
            // A failed click report is logged and swallowed, so playback never fails because of
            // it.
            try { RadioApiClient.withFailover { api -> api.clickStation(uuid) } } catch (e: Exception) {
                android.util.Log.w("RadioRepository", "recordClick failed for $uuid: ${e.message}")
            }
        }
    }

    /** 投票 */
    suspend fun voteForStation(uuid: String): Map<String, String> = withContext(Dispatchers.IO) {
        // Errors here propagate to the caller, unlike recordClick; the response map is passed
        // through as received.
        RadioApiClient.withFailover { api -> api.voteForStation(uuid) }
    }

}
