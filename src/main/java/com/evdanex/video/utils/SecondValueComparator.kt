/*
 * Orders pairs in ascending order by their Int second value, ignoring the first.
 */
package com.evdanex.video.utils

import kotlin.Pair

private class SecondValueComparator : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = a.second.compareTo(b.second)
}
