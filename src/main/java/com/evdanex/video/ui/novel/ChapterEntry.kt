/*
 * Pairs a NovelChapter with an integer index so the two can be passed around together.
 */
package com.evdanex.video.ui.novel

class ChapterEntry(
    val chapter: NovelChapter,
    val index: Int
)
