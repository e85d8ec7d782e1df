/*
 * Sorts items with status 0 ahead of all others; other items compare equal.
 */
package com.evdanex.video.ui.tv.fragment

import com.evdanex.video.ui.download.DownloadVodInfo

import kotlin.comparisons.compareValues

private class StatusDescendingComparator<T> : Comparator<DownloadVodInfo> {
        override fun compare(a: DownloadVodInfo, b: DownloadVodInfo): Int {
            val aDownloading = a.status == 0
            val bDownloading = b.status == 0
            // compareValues orders false before true, so swapping the arguments puts true first.
            return compareValues(bDownloading, aDownloading)
        }
    }
