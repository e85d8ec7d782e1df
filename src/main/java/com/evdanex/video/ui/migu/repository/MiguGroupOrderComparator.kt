/*
 * Orders groups by the first keyword their name contains: 央视 is 0, 卫视 is 1, 地方 is 2, anything else
 * is 3, and equal ranks tie.
 */
package com.evdanex.video.ui.migu.repository

import com.evdanex.video.ui.migu.model.MiguExternalGroup
import kotlin.comparisons.compareValues

/** 央视系 > 卫视系 > 地方系 > 其他 */
internal class MiguGroupOrderComparator : Comparator<MiguExternalGroup> {
    override fun compare(a: MiguExternalGroup, b: MiguExternalGroup): Int {
        // A name containing both 央视 and 卫视 ranks 0.
        val oa = when { a.name.contains("央视") -> 0; a.name.contains("卫视") -> 1; a.name.contains("地方") -> 2; else -> 3 }
        val ob = when { b.name.contains("央视") -> 0; b.name.contains("卫视") -> 1; b.name.contains("地方") -> 2; else -> 3 }
        return compareValues(oa, ob)
    }
}
