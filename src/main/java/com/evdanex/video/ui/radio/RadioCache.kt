/*
 * Keeps in-memory lists of stations, countries, languages and tags in separate LRU maps keyed by
 * caller-chosen strings. Callers pass one map to put, which stamps the value with the current
 * time, or to get, which evicts and hides entries older than five minutes, or to getIgnoreTtl,
 * which also returns stale data.
 */
package com.evdanex.video.ui.radio

import android.util.LruCache

/**
 * 电台缓存管理器（仅缓存内存中），5 分钟过期
 */
object RadioCache {

    data class CacheEntry<T>(
        val data: T,
        val timestamp: Long
    )

    private const val TTL = 5 * 60 * 1000L // 5 分钟
    /**
     * LruCache here counts entries, not bytes, so each map keeps at most 50 keys and evicts the
     * least recently used.
     */
    private const val CACHE_SIZE = 50

    val topStations = LruCache<String, CacheEntry<List<RadioStation>>>(CACHE_SIZE)
    val latestStations = LruCache<String, CacheEntry<List<RadioStation>>>(CACHE_SIZE)
    val chinaStations = LruCache<String, CacheEntry<List<RadioStation>>>(CACHE_SIZE)
    val searchResults = LruCache<String, CacheEntry<List<RadioStation>>>(CACHE_SIZE)
    val countries = LruCache<String, CacheEntry<List<RadioCountry>>>(CACHE_SIZE)
    val languages = LruCache<String, CacheEntry<List<RadioLanguage>>>(CACHE_SIZE)
    val tags = LruCache<String, CacheEntry<List<RadioTag>>>(CACHE_SIZE)

    fun <T> get(cache: LruCache<String, CacheEntry<T>>, key: String): T? {
        val entry = cache.get(key) ?: return null
        // 检查是否过期
        if (System.currentTimeMillis() - entry.timestamp > TTL) {
            cache.remove(key)
            return null
        }
        return entry.data
    }

    /**
     * 忽略 TTL 获取缓存数据（即使过期也返回）
     */
    fun <T> getIgnoreTtl(cache: LruCache<String, CacheEntry<T>>, key: String): T? {
        return cache.get(key)?.data
    }

    fun <T> put(cache: LruCache<String, CacheEntry<T>>, key: String, data: T) {
        cache.put(key, CacheEntry(data, System.currentTimeMillis()))
    }
}
