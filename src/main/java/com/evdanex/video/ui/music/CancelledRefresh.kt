/*
 * Redraws each chart row whose canonical ID matches the cancelled one, so duplicate rows sharing
 * that ID all refresh.
 */
package com.evdanex.video.ui.music

internal fun cancelledRefresh(self: MusicChartFragment, cancelledCanonicalId: String) {
    for (i in 0 until self.musicList.size) {
        if (self.musicList[i].canonicalId == cancelledCanonicalId) {
            self.chartAdapter.notifyItemChanged(i)
        }
    }
}
