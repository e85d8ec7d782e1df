package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

class MarkDownloadCompleted(
    private val fragment: MusicChartFragment,
    private val music: Music
) {
    fun run() {
        // Completion forces progress to 100 so the stored map and the adapter agree.
        fragment.downloadStates[music.id] = MusicChartFragment.DownloadUiState.COMPLETED
        fragment.downloadProgressMap[music.id] = 100
        fragment.chartAdapter.notifyDownloadStateChanged(music.id, MusicChartFragment.DownloadUiState.COMPLETED, 100)
    }
}
