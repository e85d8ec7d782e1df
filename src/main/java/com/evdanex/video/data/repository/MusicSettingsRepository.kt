/*
 * Stores music download settings as string key–value rows through MusicSettingsDao. Typed setters
 * turn values into text with toString and insert a row. Typed getters load the row by key and
 * parse it, returning the caller's default when the row is missing or the text fails to parse. The
 * named accessors fix one key and one default per setting.
 */
package com.evdanex.video.data.repository

import com.evdanex.video.data.db.dao.MusicSettingsDao
import com.evdanex.video.data.db.entity.MusicSettingsEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MusicSettingsRepository(private val musicSettingsDao: MusicSettingsDao) {

    /**
     * The named accessors read and write under these keys, so the generic getters and setters
     * reach the same rows when given the same string.
     */
    companion object {
        const val KEY_DEFAULT_QUALITY = "music_default_quality"
        const val KEY_WIFI_ONLY = "music_wifi_only"
        const val KEY_DOWNLOAD_LYRIC = "music_download_lyric"
        const val KEY_DOWNLOAD_COVER = "music_download_cover"
        const val KEY_DOWNLOAD_PATH = "music_download_path"
    }

    suspend fun insertSetting(setting: MusicSettingsEntity): Long {
        return musicSettingsDao.insert(setting)
    }

    suspend fun updateSetting(setting: MusicSettingsEntity) {
        musicSettingsDao.update(setting)
    }

    suspend fun deleteByKey(key: String) {
        musicSettingsDao.deleteByKey(key)
    }

    suspend fun deleteAll() {
        musicSettingsDao.deleteAll()
    }

    fun getAllSettings(): Flow<List<MusicSettingsEntity>> {
        return musicSettingsDao.getAll()
    }

    suspend fun getByKey(key: String): MusicSettingsEntity? {
        return musicSettingsDao.getByKey(key)
    }

    /**
     * Rather than querying one key, this filters the whole-list flow, so each emitted list yields
     * the first matching value, or null when no row has that key.
     */
    fun getByKeyFlow(key: String): Flow<String?> {
        return musicSettingsDao.getAll().map { list ->
            list.firstOrNull { it.key == key }?.value
        }
    }

    suspend fun getString(key: String, defaultValue: String = ""): String {
        val entity = musicSettingsDao.getByKey(key)
        return entity?.value ?: defaultValue
    }

    /**
     * Every typed setter goes through insert with a new entity; whether an existing row for the
     * key is replaced depends on the DAO's insert.
     */
    suspend fun setString(key: String, value: String) {
        musicSettingsDao.insert(MusicSettingsEntity(key = key, value = value))
    }

    suspend fun getInt(key: String, defaultValue: Int = 0): Int {
        val entity = musicSettingsDao.getByKey(key)
        // A parse failure falls back too: stored "12" gives 12, while stored "abc" or "3.5" gives
        // defaultValue.
        return entity?.value?.toIntOrNull() ?: defaultValue
    }

    suspend fun setInt(key: String, value: Int) {
        musicSettingsDao.insert(MusicSettingsEntity(key = key, value = value.toString()))
    }

    suspend fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        val entity = musicSettingsDao.getByKey(key)
        // Strict parsing accepts only exactly "true" or "false", so "TRUE" or "1" return
        // defaultValue.
        return entity?.value?.toBooleanStrictOrNull() ?: defaultValue
    }

    suspend fun setBoolean(key: String, value: Boolean) {
        musicSettingsDao.insert(MusicSettingsEntity(key = key, value = value.toString()))
    }

    suspend fun getLong(key: String, defaultValue: Long = 0L): Long {
        val entity = musicSettingsDao.getByKey(key)
        return entity?.value?.toLongOrNull() ?: defaultValue
    }

    suspend fun setLong(key: String, value: Long) {
        musicSettingsDao.insert(MusicSettingsEntity(key = key, value = value.toString()))
    }

    suspend fun getFloat(key: String, defaultValue: Float = 0f): Float {
        val entity = musicSettingsDao.getByKey(key)
        return entity?.value?.toFloatOrNull() ?: defaultValue
    }

    suspend fun setFloat(key: String, value: Float) {
        musicSettingsDao.insert(MusicSettingsEntity(key = key, value = value.toString()))
    }

    /**
     * Inserts once per pair in argument order, so when a key repeats, the later pair's value is
     * written last.
     */
    suspend fun setValues(vararg pairs: Pair<String, String>) {
        pairs.forEach { (key, value) ->
            setString(key, value)
        }
    }

    /**
     * With no stored row, this returns "320".
     */
    suspend fun getDefaultQuality(): String {
        return getString(KEY_DEFAULT_QUALITY, "320")
    }

    suspend fun setDefaultQuality(quality: String) {
        setString(KEY_DEFAULT_QUALITY, quality)
    }

    /**
     * The Wi-Fi-only, lyric and cover settings default to true when unset or unparseable.
     */
    suspend fun isWifiOnly(): Boolean {
        return getBoolean(KEY_WIFI_ONLY, true)
    }

    suspend fun setWifiOnly(wifiOnly: Boolean) {
        setBoolean(KEY_WIFI_ONLY, wifiOnly)
    }

    suspend fun isDownloadLyric(): Boolean {
        return getBoolean(KEY_DOWNLOAD_LYRIC, true)
    }

    suspend fun setDownloadLyric(downloadLyric: Boolean) {
        setBoolean(KEY_DOWNLOAD_LYRIC, downloadLyric)
    }

    suspend fun isDownloadCover(): Boolean {
        return getBoolean(KEY_DOWNLOAD_COVER, true)
    }

    suspend fun setDownloadCover(downloadCover: Boolean) {
        setBoolean(KEY_DOWNLOAD_COVER, downloadCover)
    }

    /**
     * An unset path comes back as an empty string.
     */
    suspend fun getDownloadPath(): String {
        return getString(KEY_DOWNLOAD_PATH, "")
    }

    suspend fun setDownloadPath(path: String) {
        setString(KEY_DOWNLOAD_PATH, path)
    }
}
