/*
 * Stores the radio search keywords as one JSON array string under a single preference key. Every
 * change reads the whole list with get, edits it and writes it back with save. Reading returns an
 * empty list when nothing is stored or the stored text cannot be parsed.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 电台搜索历史（使用 SharedPreferences 保存，最近的在前，最多 MAX_SIZE 条）
 */
class SearchHistoryManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "radio_search_history"
        private const val KEY_HISTORY = "history"
        private const val MAX_SIZE = 10
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A repeated keyword moves to the front instead of being listed twice; blank keywords are not
     * kept.
     */
    fun add(keyword: String) {
        val k = keyword.trim()
        if (k.isEmpty()) return
        val history = get().toMutableList()
        // For example, with history [jazz, news], adding news gives [news, jazz]. An eleventh
        // distinct keyword pushes the oldest one out through take.
        history.remove(k)
        history.add(0, k)
        save(history.take(MAX_SIZE))
    }

    fun get(): List<String> {
        val json = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun remove(keyword: String) {
        // Matches exactly, without the trimming that add applies.
        save(get().filter { it != keyword })
    }

    fun clear() {
        prefs.edit().remove(KEY_HISTORY).apply()
    }

    private fun save(history: List<String>) {
        prefs.edit().putString(KEY_HISTORY, gson.toJson(history)).apply()
    }
}
