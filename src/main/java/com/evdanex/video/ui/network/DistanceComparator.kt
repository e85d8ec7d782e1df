/*
 * Orders IP suffixes by their absolute distance from a base suffix, nearest first.
 */
package com.evdanex.video.ui.network

/**
 * 按与基准IP的绝对距离比较两个IP后缀。
 */
internal class DistanceComparator(private val baseIp: Int) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val da = kotlin.math.abs(a - baseIp)
        val db = kotlin.math.abs(b - baseIp)
        // With baseIp 10, suffix 8 (distance 2) sorts before 13 (distance 3), while 9 and 11
        // compare equal.
        return da.compareTo(db)
    }
}
