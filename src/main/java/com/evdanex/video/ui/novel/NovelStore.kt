/*
 * Keeps reader settings, the bookshelf and reading positions in one private SharedPreferences
 * file, behind a single shared instance built on the application context. Settings are plain typed
 * keys. The shelf is one JSON array string: every change reads it through getShelf, edits the list
 * and writes the whole array back through saveShelf. Progress is one string of semicolon-joined
 * "p<bookId>=chapter|scroll" entries, capped at 50. Every write goes through apply, so the disk
 * write happens in the background.
 */
package com.evdanex.video.ui.novel

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser

/**
 * The constructor is private, so instances come only from getInstance.
 */
class NovelStore private constructor(context: Context) {

    companion object {
        private const val PREFS_NAME = "yangshi_reader"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_FONT_SIZE = "reader_font_size"
        private const val KEY_READER_BG = "reader_bg"
        private const val KEY_READER_NIGHT = "reader_night"
        private const val KEY_PROGRESS = "reading_progress"
        private const val KEY_SHELF = "book_shelf"

        private const val DEFAULT_FONT_SIZE = 18f

        /** 阅读器背景预设：[背景色, 文字色] */
        private val READER_BG_PRESETS: Array<IntArray> = arrayOf(
            intArrayOf(0xFFFFFFFF.toInt(), 0xFF333333.toInt()),
            intArrayOf(0xFFF5EFDC.toInt(), 0xFF3D3325.toInt()),
            intArrayOf(0xFFC7EDCC.toInt(), 0xFF3D3325.toInt()),
            intArrayOf(0xFF1C1C1E.toInt(), 0xFFE0E0E0.toInt())
        )

        @Volatile
        private var INSTANCE: NovelStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each building one. Using
         * applicationContext keeps an Activity from being held for the life of the process.
         */
        fun getInstance(context: Context): NovelStore {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NovelStore(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * Out-of-range indexes are clamped rather than thrown, e.g. -1 gives preset 0 and 9 gives
         * preset 3.
         */
        fun readerBgPreset(index: Int): IntArray {
            return READER_BG_PRESETS[index.coerceIn(0, READER_BG_PRESETS.lastIndex)]
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /* ==================== 设置 ==================== */

    val baseUrl: String get() =
        prefs.getString(KEY_BASE_URL, "https://reader.example/") ?: "https://reader.example/"

    fun setBaseUrl(url: String) {
        prefs.edit().putString(KEY_BASE_URL, url).apply()
    }

    fun getFontSize(): Float = prefs.getFloat(KEY_FONT_SIZE, DEFAULT_FONT_SIZE)

    fun setFontSize(size: Float) {
        prefs.edit().putFloat(KEY_FONT_SIZE, size).apply()
    }

    /**
     * The stored index is returned unclamped; pass it through readerBgPreset before use.
     */
    val readerBg: Int get() = prefs.getInt(KEY_READER_BG, 0)

    fun setReaderBg(index: Int) {
        prefs.edit().putInt(KEY_READER_BG, index).apply()
    }

    fun getReaderNight(): Boolean = prefs.getBoolean(KEY_READER_NIGHT, false)

    fun setReaderNight(night: Boolean) {
        prefs.edit().putBoolean(KEY_READER_NIGHT, night).apply()
    }

    /* ==================== 书架 ==================== */

    fun getShelf(): List<NovelBook> {
        // A missing key reads as "[]", which yields an empty shelf.
        val json = prefs.getString(KEY_SHELF, "[]") ?: "[]"
        return try {
            val arr = JsonParser.parseString(json)
            // Valid JSON that is not an array gives an empty shelf. An element that is not an
            // object makes asJsonObject throw, and the catch then drops the whole shelf. Books for
            // which fromJson returns null are skipped one by one.
            if (!arr.isJsonArray) return emptyList()
            arr.asJsonArray.mapNotNull { NovelBook.fromJson(it.asJsonObject) }
        } catch (_: Exception) { emptyList() }
    }

    private fun saveShelf(list: List<NovelBook>) {
        val arr = JsonArray()
        // Each book is serialized with toArgJson and parsed back, so that output must be a JSON
        // object.
        list.forEach { book -> arr.add(JsonParser.parseString(book.toArgJson()).asJsonObject) }
        prefs.edit().putString(KEY_SHELF, gson.toJson(arr)).apply()
    }

    fun isInShelf(bookId: String): Boolean = getShelf().any { it.bookId == bookId }

    /**
     * Any earlier copy with the same bookId is removed first, so adding again moves the book to
     * the front instead of duplicating it.
     */
    fun addToShelf(book: NovelBook) {
        val current = getShelf().toMutableList()
        current.removeAll { it.bookId == book.bookId }
        current.add(0, book)
        saveShelf(current)
    }

    /**
     * Does nothing if the book is not already on the shelf. Otherwise it replaces the book in
     * place and keeps its position.
     */
    fun updateInShelf(book: NovelBook) {
        val current = getShelf().toMutableList()
        val idx = current.indexOfFirst { it.bookId == book.bookId }
        if (idx < 0) return
        current[idx] = book
        saveShelf(current)
    }

    fun removeFromShelf(bookId: String) {
        val current = getShelf().toMutableList()
        current.removeAll { it.bookId == bookId }
        saveShelf(current)
    }

    fun clearShelf() { saveShelf(emptyList()) }

    /* ==================== 阅读进度 ==================== */

    fun getProgress(bookId: String): Pair<Int, Int>? {
        val raw = prefs.getString(KEY_PROGRESS, "") ?: ""
        val prefix = prefixedKey(bookId)
        // The "=" in the match keeps id "12" from matching the entry "p123=…".
        val entry = raw.split(";").firstOrNull { it.startsWith("$prefix=") } ?: return null
        val parts = entry.substringAfter("=").split("|")
        // The chapter index must parse, or there is no progress. A bad scroll value falls back to
        // 0.
        if (parts.size != 2) return null
        val ci = parts[0].toIntOrNull() ?: return null
        val sy = parts[1].toIntOrNull() ?: 0
        return Pair(ci, sy)
    }

    fun saveProgress(bookId: String, chapterIndex: Int, scrollY: Int) {
        val raw = prefs.getString(KEY_PROGRESS, "") ?: ""
        val prefix = prefixedKey(bookId)
        // An empty stored string splits to [""], which the blank filter removes. The old entry for
        // this book is dropped too.
        val entries = raw.split(";").filter { it.isNotBlank() && !it.startsWith("$prefix=") }.toMutableList()
        // The entry goes on the end, so a book saved again gets the newest slot and is the last to
        // be cut.
        entries.add("$prefix=$chapterIndex|$scrollY")
        // 只保留最近的 50 条，最新的在末尾
        prefs.edit().putString(KEY_PROGRESS, entries.takeLast(50).joinToString(";")).apply()
    }

    private fun prefixedKey(bookId: String): String = "p$bookId"
}
