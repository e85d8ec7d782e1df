/*
 * Redraws each chart row matching a failed download's canonical id; if nothing matches, no row
 * changes.
 */
package com.evdanex.video.ui.music

fun MusicChartFragment.refreshFailedItem(failedCanonicalId: String) {
        for (i in musicList.indices) {
            if (musicList[i].canonicalId == failedCanonicalId) {
                chartAdapter.notifyItemChanged(i)
            }
        }
    }
