package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

class MarkDownloadIdle(
    private val fragment: MusicChartFragment,
    private val music: Music
) {
    fun run() {
        // The progress entry is removed rather than zeroed, while the adapter is told 0.
        fragment.downloadStates[music.id] = MusicChartFragment.DownloadUiState.IDLE
        fragment.downloadProgressMap.remove(music.id)
        fragment.chartAdapter.notifyDownloadStateChanged(music.id, MusicChartFragment.DownloadUiState.IDLE, 0)
    }
}
