/*
 * Puts items named exactly 央视 before all others. A name that merely contains 央视 ranks 1, and all
 * other pairs tie.
 */
package com.evdanex.video.ui.migu.repository

import com.evdanex.video.ui.migu.model.MiguLiveListItem
import kotlin.comparisons.compareValues

/** 名称为“央视”的条目排在前面，其余视为相等 */
internal class MiguLiveListItemComparator : Comparator<MiguLiveListItem> {
    override fun compare(a: MiguLiveListItem, b: MiguLiveListItem): Int {
        val oa = if (a.name == "央视") 0 else 1
        val ob = if (b.name == "央视") 0 else 1
        return compareValues(oa, ob)
    }
}
