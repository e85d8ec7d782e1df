/*
 * Fetches a chart's song list from the source named in the option and sends progress percentages
 * to the progress label.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

internal suspend fun loadChartFetch(
    self: MusicChartFragment,
    chart: MusicChartFragment.ChartOption
): Result<List<Music>> {
    return when (chart.source) {
    "kw" -> {
        self.kwSearchHandler.getBangInfo(chart.id, 0, 100) { progress ->
            loadChartKwProgress(self, progress)
        }
    }
    "netease" -> {
        // toLong throws on a non-numeric ID, and that exception is not wrapped in the Result.
        self.neteaseSearchHandler.getPlaylistDetail(chart.id.toLong()) { progress ->
            loadChartNeteaseProgress(self, progress)
        }
    }
    else -> Result.failure(Exception("未知来源"))
    }
}
