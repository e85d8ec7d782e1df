/*
 * Keeps download and cache-cleanup options in a private SharedPreferences file, exposing each one
 * as a property that reads and writes straight through to storage. Integer settings are clamped to
 * their MIN/MAX range both when stored and when read, so a value written out of range by other
 * code still comes back in range. Writes use apply(), so they take effect in memory at once and
 * reach disk in the background. resetToDefaults writes every key in one batched edit.
 */
package com.evdanex.video.data.preferences

import android.content.Context
import android.content.SharedPreferences

class DownloadSettings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Clamped to 1..5: setting 8 stores 5, and a stored 0 reads back as 1.
     */
    var maxConcurrentDownloads: Int
        get() = prefs.getInt(KEY_MAX_CONCURRENT_DOWNLOADS, DEFAULT_MAX_CONCURRENT_DOWNLOADS).coerceIn(MIN_CONCURRENT_DOWNLOADS, MAX_CONCURRENT_DOWNLOADS)
        set(value) = prefs.edit().putInt(KEY_MAX_CONCURRENT_DOWNLOADS, value.coerceIn(MIN_CONCURRENT_DOWNLOADS, MAX_CONCURRENT_DOWNLOADS)).apply()

    /**
     * The default of 10 equals the upper bound, so this setting can only be lowered from its
     * default.
     */
    var maxConcurrentSegments: Int
        get() = prefs.getInt(KEY_MAX_CONCURRENT_SEGMENTS, DEFAULT_MAX_CONCURRENT_SEGMENTS).coerceIn(MIN_CONCURRENT_SEGMENTS, MAX_CONCURRENT_SEGMENTS)
        set(value) = prefs.edit().putInt(KEY_MAX_CONCURRENT_SEGMENTS, value.coerceIn(MIN_CONCURRENT_SEGMENTS, MAX_CONCURRENT_SEGMENTS)).apply()

    var isWifiOnlyDownload: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY_DOWNLOAD, DEFAULT_WIFI_ONLY_DOWNLOAD)
        set(enabled) = prefs.edit().putBoolean(KEY_WIFI_ONLY_DOWNLOAD, enabled).apply()

    var isAutoResumeDownload: Boolean
        get() = prefs.getBoolean(KEY_AUTO_RESUME_DOWNLOAD, DEFAULT_AUTO_RESUME_DOWNLOAD)
        set(enabled) = prefs.edit().putBoolean(KEY_AUTO_RESUME_DOWNLOAD, enabled).apply()

    var isAutoDeleteTemp: Boolean
        get() = prefs.getBoolean(KEY_AUTO_DELETE_TEMP, DEFAULT_AUTO_DELETE_TEMP)
        set(enabled) = prefs.edit().putBoolean(KEY_AUTO_DELETE_TEMP, enabled).apply()

    var isAutoCleanCache: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CLEAN_CACHE, DEFAULT_AUTO_CLEAN_CACHE)
        set(enabled) = prefs.edit().putBoolean(KEY_AUTO_CLEAN_CACHE, enabled).apply()

    /**
     * The range is 1..720 hours, which is one hour up to 30 days, and the default is 24.
     */
    var cacheCleanHours: Int
        get() = prefs.getInt(KEY_CACHE_CLEAN_HOURS, DEFAULT_CACHE_CLEAN_HOURS).coerceIn(MIN_CACHE_CLEAN_HOURS, MAX_CACHE_CLEAN_HOURS)
        set(hours) = prefs.edit().putInt(KEY_CACHE_CLEAN_HOURS, hours.coerceIn(MIN_CACHE_CLEAN_HOURS, MAX_CACHE_CLEAN_HOURS)).apply()

    /**
     * Writes each default explicitly rather than removing keys, so the stored values match what
     * the getters already return when a key is missing.
     */
    fun resetToDefaults() {
        prefs.edit().apply {
            putInt(KEY_MAX_CONCURRENT_DOWNLOADS, DEFAULT_MAX_CONCURRENT_DOWNLOADS)
            putInt(KEY_MAX_CONCURRENT_SEGMENTS, DEFAULT_MAX_CONCURRENT_SEGMENTS)
            putBoolean(KEY_WIFI_ONLY_DOWNLOAD, DEFAULT_WIFI_ONLY_DOWNLOAD)
            putBoolean(KEY_AUTO_RESUME_DOWNLOAD, DEFAULT_AUTO_RESUME_DOWNLOAD)
            putBoolean(KEY_AUTO_DELETE_TEMP, DEFAULT_AUTO_DELETE_TEMP)
            putBoolean(KEY_AUTO_CLEAN_CACHE, DEFAULT_AUTO_CLEAN_CACHE)
            putInt(KEY_CACHE_CLEAN_HOURS, DEFAULT_CACHE_CLEAN_HOURS)
            // One apply() commits all seven puts together as a single edit, so readers see either
            // the old values or the full reset.
            apply()
        }
    }

    companion object {
        const val PREFS_NAME = "download_settings"
        const val KEY_MAX_CONCURRENT_DOWNLOADS = "max_concurrent_downloads"
        const val KEY_MAX_CONCURRENT_SEGMENTS = "max_concurrent_segments"
        const val KEY_WIFI_ONLY_DOWNLOAD = "wifi_only_download"
        const val KEY_AUTO_RESUME_DOWNLOAD = "auto_resume_download"
        const val KEY_AUTO_DELETE_TEMP = "auto_delete_temp"
        const val KEY_AUTO_CLEAN_CACHE = "auto_clean_cache"
        const val KEY_CACHE_CLEAN_HOURS = "cache_clean_hours"

        const val DEFAULT_MAX_CONCURRENT_DOWNLOADS = 3
        const val DEFAULT_MAX_CONCURRENT_SEGMENTS = 10
        const val DEFAULT_WIFI_ONLY_DOWNLOAD = true
        const val DEFAULT_AUTO_RESUME_DOWNLOAD = true
        const val DEFAULT_AUTO_DELETE_TEMP = true
        const val DEFAULT_AUTO_CLEAN_CACHE = true
        const val DEFAULT_CACHE_CLEAN_HOURS = 24

        /**
         * These bounds are used by both the clamped getters and the clamped setters, and the
         * boolean settings have no range.
         */
        const val MIN_CONCURRENT_DOWNLOADS = 1
        const val MAX_CONCURRENT_DOWNLOADS = 5
        const val MIN_CONCURRENT_SEGMENTS = 1
        const val MAX_CONCURRENT_SEGMENTS = 10
        const val MIN_CACHE_CLEAN_HOURS = 1
        const val MAX_CACHE_CLEAN_HOURS = 720
    }
}
