package com.evdanex.video.ui.novel

import java.io.Serializable

/**
 * One entry of a book's table of contents. Serializable, since the reader gets the list in its
 * arguments.
 */
data class NovelChapter(
    val chapterId: String,
    val title: String,
    val locked: Boolean = false
) : Serializable
