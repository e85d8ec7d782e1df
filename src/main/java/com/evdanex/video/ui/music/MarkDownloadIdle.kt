/*
 * Returns one song to the idle state on the album or chart screen: the state map gets IDLE, the
 * song's progress entry is removed rather than zeroed, and the adapter is told progress 0.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

suspend fun AlbumDetailActivity.markDownloadIdle(music: Music) {
    downloadStates[music.id] = AlbumDetailActivity.DownloadUiState.IDLE
    downloadProgressMap.remove(music.id)
    songAdapter.notifyDownloadStateChanged(
        music.id,
        AlbumDetailActivity.DownloadUiState.IDLE,
        0
    )
}

class MarkDownloadIdle(
    private val fragment: MusicChartFragment,
    private val music: Music
) {
    fun run() {
        fragment.downloadStates[music.id] = MusicChartFragment.DownloadUiState.IDLE
        fragment.downloadProgressMap.remove(music.id)
        fragment.chartAdapter.notifyDownloadStateChanged(music.id, MusicChartFragment.DownloadUiState.IDLE, 0)
    }
}
