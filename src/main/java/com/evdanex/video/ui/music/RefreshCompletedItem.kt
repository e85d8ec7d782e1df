/*
 * Redraws each chart row whose canonical id matches a finished download; the full list is scanned,
 * so duplicate rows all refresh.
 */
package com.evdanex.video.ui.music

fun MusicChartFragment.refreshCompletedItem(completedCanonicalId: String) {
        for (i in musicList.indices) {
            if (musicList[i].canonicalId == completedCanonicalId) {
                chartAdapter.notifyItemChanged(i)
            }
        }
    }
