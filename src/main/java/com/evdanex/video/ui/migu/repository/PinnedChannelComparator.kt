/*
 * Ranks channels by the index of the first pinned string their name contains, and unmatched ones
 * get pinnedChannels.size. With pinned ["A","B"], "xB" ranks 1 and "C" ranks 2, so "xB" sorts
 * first.
 */
package com.evdanex.video.ui.migu.repository

import com.evdanex.video.ui.migu.model.MiguExternalChannel
import kotlin.comparisons.compareValues

/** 置顶排序比较器：按名称首个匹配的 pinnedChannels 位置排序，未匹配的排在最后。 */
internal class PinnedChannelComparator(
    private val pinnedChannels: List<String>
) : Comparator<MiguExternalChannel> {
    override fun compare(a: MiguExternalChannel, b: MiguExternalChannel): Int {
        val orderA = pinnedChannels.indexOfFirst { a.name.contains(it) }.let { if (it < 0) pinnedChannels.size else it }
        val orderB = pinnedChannels.indexOfFirst { b.name.contains(it) }.let { if (it < 0) pinnedChannels.size else it }
        return compareValues(orderA, orderB)
    }
}
