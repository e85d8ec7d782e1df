/*
 * Uses the given comparator first and breaks its ties by overall progress, highest first.
 */
package com.evdanex.video.ui.tv.fragment

import com.evdanex.video.ui.download.DownloadVodInfo

import kotlin.comparisons.compareValues

private class ThenByProgressComparator(
        private val thenByDescending: Comparator<DownloadVodInfo>
    ) : Comparator<DownloadVodInfo> {
        override fun compare(a: DownloadVodInfo, b: DownloadVodInfo): Int {
            val primary = thenByDescending.compare(a, b)
            if (primary != 0) return primary
            // The arguments are swapped for descending order, so progress 80 sorts before 30.
            return compareValues(b.overallProgress, a.overallProgress)
        }
    }
