/*
 * Keeps a most-recent-first play history of at most 100 entries, each pairing a station with the
 * time it was added, stored as Gson JSON under one SharedPreferences key. addToHistory and
 * removeFromHistory read the full list through getHistory, change it and rewrite it. getHistory
 * also converts data saved as a plain station list into entries and saves it back.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 电台历史记录管理类
 * 存储最近播放的电台列表（限制最多 100 条）
 */
class RadioHistoryManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "radio_history"
        private const val KEY_HISTORY = "history"
        private const val TAG = "RadioHistoryManager"
        private const val MAX_HISTORY_SIZE = 100
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 添加电台到历史记录
     * 如果电台已存在，则移到列表开头
     * 如果历史记录数量超过限制，则删除最早的记录
     */
    fun addToHistory(station: RadioStation) {
        val history = getHistory().toMutableList()
        
        // 如果电台已存在，移除旧记录
        history.removeAll { it.station.stationuuid == station.stationuuid }
        
        // 添加新记录到开头
        val entry = HistoryEntry(station, System.currentTimeMillis())
        history.add(0, entry)
        
        // 限制历史记录数量
        if (history.size > MAX_HISTORY_SIZE) {
            // With 100 stored entries, the insert makes 101, and clearing subList(100, 101) drops
            // the last and oldest entry.
            history.subList(MAX_HISTORY_SIZE, history.size).clear()
        }
        
        saveHistory(history)
        Log.d(TAG, "添加历史记录: ${station.name}, 当前数量=${history.size}")
    }

    /**
     * 获取所有历史记录
     */
    fun getHistory(): List<HistoryEntry> {
        val json = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<HistoryEntry>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // 尝试读取旧格式（RadioStation 列表）并迁移
            try {
                val oldType = object : TypeToken<List<RadioStation>>() {}.type
                val oldStations: List<RadioStation> = gson.fromJson(json, oldType) ?: emptyList()
                val migrated = oldStations.map { HistoryEntry(it, System.currentTimeMillis()) }
                // 保存新格式
                saveHistory(migrated)
                Log.d(TAG, "历史记录数据已迁移")
                migrated
            } catch (e2: Exception) {
                // If neither format parses, the history reads as empty but the stored text is
                // kept.
                Log.e(TAG, "读取历史记录失败: ${e2.message}")
                emptyList()
            }
        }
    }

    /**
     * 从历史记录中移除指定时间戳的记录
     */
    fun removeFromHistory(timestamp: Long) {
        val history = getHistory().toMutableList()
        // Matches by timestamp rather than station, so every entry with that exact millisecond
        // value is removed.
        history.removeAll { it.timestamp == timestamp }
        saveHistory(history)
        Log.d(TAG, "移除历史记录: timestamp=$timestamp")
    }

    /**
     * 清空所有历史记录
     */
    fun clearHistory() {
        prefs.edit().remove(KEY_HISTORY).apply()
        Log.d(TAG, "清空历史记录")
    }

    /**
     * 保存历史记录列表
     */
    private fun saveHistory(history: List<HistoryEntry>) {
        val json = gson.toJson(history)
        prefs.edit().putString(KEY_HISTORY, json).apply()
    }
}
