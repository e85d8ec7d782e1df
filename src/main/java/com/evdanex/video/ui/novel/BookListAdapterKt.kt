/*
 * Joins a book's trimmed word count and category with " · ", skipping blanks and zero counts
 * written "0" or "0字", so a count of "0字" with category "X" gives just "X".
 */
@file:JvmName("BookListAdapterKt")

package com.evdanex.video.ui.novel

fun NovelBook.glazeMeta(): String {
    val parts = ArrayList<String>()
    val words = wordCount.trim()
    if (words.isNotBlank() && !words.equals("0字", ignoreCase = true) && words != "0") parts += words
    if (category.isNotBlank()) parts += category
    return parts.joinToString(" · ")
}
