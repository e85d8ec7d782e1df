/*
 * Orders numbers by absolute distance from baseIp, nearest first; with base 10, values 9 and 11
 * tie ahead of 14.
 */
package com.evdanex.video.ui.network

import kotlin.comparisons.compareValues
import kotlin.math.abs

/**
 * 按与 baseIp 的距离排序的比较器
 */
private fun ipProximityComparator(baseIp: Int): Comparator<Number> = Comparator { a, b ->
    val distA = abs(a.toInt() - baseIp)
    val distB = abs(b.toInt() - baseIp)
    compareValues(distA, distB)
}
