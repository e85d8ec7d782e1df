/*
 * Persists favourite stations as one Gson JSON array under a single SharedPreferences key. Each
 * change reads the whole list through getFavorites, edits it in memory and writes it back through
 * saveFavorites, and stations are matched by stationuuid alone.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 电台收藏管理类（使用 SharedPreferences 实现）
 */
class RadioFavoritesManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "radio_favorites"
        private const val KEY_FAVORITES = "favorites"
        private const val TAG = "RadioFavoritesManager"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 添加电台到收藏列表
     */
    fun addFavorite(station: RadioStation) {
        val favorites = getFavorites().toMutableList()
        // 避免重复添加
        if (favorites.none { it.stationuuid == station.stationuuid }) {
            favorites.add(station)
            saveFavorites(favorites)
            Log.d(TAG, "添加收藏: ${station.name}")
        } else {
            Log.d(TAG, "电台已存在于收藏: ${station.name}")
        }
    }

    /**
     * 从收藏列表中移除电台
     */
    fun removeFavorite(stationUuid: String) {
        val favorites = getFavorites().toMutableList()
        // The list is saved again even when no uuid matched.
        favorites.removeAll { it.stationuuid == stationUuid }
        saveFavorites(favorites)
        Log.d(TAG, "移除收藏: stationUuid=$stationUuid")
    }

    /**
     * 检查电台是否已收藏
     */
    fun isFavorite(stationUuid: String): Boolean {
        return getFavorites().any { it.stationuuid == stationUuid }
    }

    /**
     * 获取所有收藏的电台
     */
    fun getFavorites(): List<RadioStation> {
        val json = prefs.getString(KEY_FAVORITES, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<RadioStation>>() {}.type
            // The TypeToken keeps the generic element type so Gson builds RadioStation objects,
            // and a stored JSON null becomes an empty list.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Unparseable stored JSON is logged and read as no favourites, and it stays stored
            // until the next save overwrites it.
            Log.e(TAG, "读取收藏列表失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 清空所有收藏
     */
    fun clearFavorites() {
        prefs.edit().remove(KEY_FAVORITES).apply()
        Log.d(TAG, "清空收藏")
    }

    /**
     * 保存收藏列表
     */
    private fun saveFavorites(favorites: List<RadioStation>) {
        val json = gson.toJson(favorites)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getFavorites sees the new list.
        prefs.edit().putString(KEY_FAVORITES, json).apply()
    }
}
