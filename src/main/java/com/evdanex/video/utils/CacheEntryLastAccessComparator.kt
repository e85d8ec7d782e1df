/*
 * Orders cache entries by last access time, most recent first, by comparing b's time against a's.
 */
package com.evdanex.video.utils

class CacheEntryLastAccessComparator : Comparator<VideoCacheManager.CacheEntry> {
    override fun compare(a: VideoCacheManager.CacheEntry, b: VideoCacheManager.CacheEntry): Int {
        return b.lastAccessTime.compareTo(a.lastAccessTime)
    }
}
