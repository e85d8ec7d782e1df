/*
 * Orders cache segments by ascending start position, so earlier segments sort before later ones.
 */
package com.evdanex.video.utils

class CacheSegmentStartPositionComparator : Comparator<VideoCacheManager.CacheSegment> {
    override fun compare(a: VideoCacheManager.CacheSegment, b: VideoCacheManager.CacheSegment): Int {
        return a.startPosition.compareTo(b.startPosition)
    }
}
