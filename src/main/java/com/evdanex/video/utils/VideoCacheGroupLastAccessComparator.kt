/*
 * Orders video cache groups by last access time, most recent first, by comparing b's time with
 * a's.
 */
package com.evdanex.video.utils

class VideoCacheGroupLastAccessComparator : Comparator<VideoCacheManager.VideoCacheGroup> {
    override fun compare(a: VideoCacheManager.VideoCacheGroup, b: VideoCacheManager.VideoCacheGroup): Int {
        return b.lastAccessTime.compareTo(a.lastAccessTime)
    }
}
