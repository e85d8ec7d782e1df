/*
 * Maps loosely typed JSON onto an immutable book record and back. Each field in fromJson tries its
 * camelCase key first and then the API's snake_case ones, so the JSON that toArgJson writes reads
 * back into the same fields. fromJson also builds display text: bare digit counts get a unit
 * suffix, and a readers line is put together from the read count and creation status.
 */
package com.evdanex.video.ui.novel

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A book as the bookstore, search, detail and shelf show it. fromJson reads both the reader API's
 * book objects and the text toArgJson writes (shelf entries and fragment arguments).
 */
data class NovelBook(
    val bookId: String = "",
    val bookName: String = "",
    val author: String = "",
    val coverUrl: String = "",
    val intro: String = "",
    val description: String = "",
    val wordCount: String = "",
    val category: String = "",
    val readersText: String = "",
    val chaptersText: String = "",
    val lastChapterTitle: String = "",
    val readCount: String = "",
    val isManga: Boolean = false
) {
    /**
     * Each field goes under the first key that fromJson tries for it, so a round trip keeps every
     * value. Counts that already carry their suffix, such as "3000字", are not all digits, so
     * fromJson does not suffix them again.
     */
    fun toArgJson(): String = JsonObject().apply {
        addProperty("bookId", bookId)
        addProperty("bookName", bookName)
        addProperty("author", author)
        addProperty("coverUrl", coverUrl)
        addProperty("intro", intro)
        addProperty("description", description)
        addProperty("wordCount", wordCount)
        addProperty("category", category)
        addProperty("readersText", readersText)
        addProperty("chaptersText", chaptersText)
        addProperty("lastChapterTitle", lastChapterTitle)
        addProperty("readCount", readCount)
        addProperty("isManga", isManga)
    }.toString()

    companion object {
        /** The first non-blank of the given keys, numbers as their text. */
        private fun JsonObject.text(vararg keys: String): String {
            // Absent keys, JSON null, arrays and objects are skipped. A primitive that trims to
            // empty or to the word null falls through to the next key, so {"bookId":"
            // ","book_id":123} gives "123".
            for (k in keys) {
                val v: JsonElement = get(k) ?: continue
                if (v.isJsonNull || !v.isJsonPrimitive) continue
                val s = v.asString.trim()
                if (s.isNotEmpty() && !s.equals("null", ignoreCase = true)) return s
            }
            return ""
        }

        /** An object naming no book id gives a book whose bookId is blank. */
        fun fromJson(o: JsonObject): NovelBook {
            val id = o.text("bookId", "book_id")
            val readCount = o.text("readCount", "read_count")
            val wordNumber = o.text("wordCount", "word_number")
            val serialCount = o.text("chaptersText", "serial_count")
            // intro tries abstract before description, while description below tries description
            // first. With only abstract present, both fields get the same text.
            val abstract = stripHtml(o.text("intro", "abstract", "description"))
            val creationStatus = o.text("creation_status")
            // Digit-only counts get a unit: word_number "52000" becomes "52000字" and serial_count
            // "300" becomes "300章", while "5万" stays as it is. isManga takes a primitive isManga
            // value when one is present, and otherwise tests whether genre equals "manga".
            return NovelBook(
                bookId = id,
                bookName = o.text("bookName", "book_name"),
                author = o.text("author"),
                coverUrl = o.text("coverUrl", "thumb_url", "cover"),
                intro = abstract,
                description = stripHtml(o.text("description", "abstract")),
                wordCount = if (wordNumber.isNotEmpty() && wordNumber.all { it.isDigit() }) "${wordNumber}字" else wordNumber,
                category = o.text("category"),
                readersText = o.text("readersText").ifEmpty {
                    // Used only when readersText is absent. read_count 500 with creation_status
                    // "1" gives "500人在读 · 连载中"; with neither present the result is "".
                    listOf(
                        if (readCount.isNotEmpty()) "${readCount}人在读" else "",
                        when (creationStatus) { "0" -> "已完结"; "1" -> "连载中"; else -> "" }
                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                },
                chaptersText = if (serialCount.isNotEmpty() && serialCount.all { it.isDigit() }) "${serialCount}章" else serialCount,
                lastChapterTitle = o.text("lastChapterTitle", "last_chapter_title"),
                readCount = readCount,
                isManga = o.get("isManga")?.takeIf { it.isJsonPrimitive }?.asBoolean
                    ?: (o.text("genre") == "manga")
            )
        }
    }
}
