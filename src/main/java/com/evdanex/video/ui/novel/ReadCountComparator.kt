/*
 * Strips commas from readCount and parses it as a Long, treating unparsable values as 0. The
 * swapped arguments put larger counts first, so "1,200" sorts before "300".
 */
package com.evdanex.video.ui.novel

/** 按阅读热度（readCount）从高到低排序 */
internal class ReadCountComparator : Comparator<NovelBook> {
    override fun compare(left: NovelBook, right: NovelBook): Int {
        val a = right.readCount.replace(",", "").toLongOrNull() ?: 0L
        val b = left.readCount.replace(",", "").toLongOrNull() ?: 0L
        return compareValues(a, b)
    }
}
