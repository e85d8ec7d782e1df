/*
 * Orders files by the number in names like segment_N.ts, numerically, so segment_10 follows
 * segment_2.
 */
package com.evdanex.video.utils

import java.io.File

internal class SegmentFileComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        // Names that fail to parse count as 0.
        val aNum = o1.name.removePrefix("segment_").removeSuffix(".ts").toIntOrNull() ?: 0
        val bNum = o2.name.removePrefix("segment_").removeSuffix(".ts").toIntOrNull() ?: 0
        return aNum.compareTo(bNum)
    }
}
