/*
 * Moves one song to the completed state on the album screen (extension function) or the chart
 * screen (class with run): each writes COMPLETED and 100 into the owner's maps, then asks its
 * adapter to redraw that song.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

suspend fun AlbumDetailActivity.markDownloadCompleted(music: Music) {
    downloadStates[music.id] = AlbumDetailActivity.DownloadUiState.COMPLETED
    downloadProgressMap[music.id] = 100
    songAdapter.notifyDownloadStateChanged(
        music.id,
        AlbumDetailActivity.DownloadUiState.COMPLETED,
        100
    )
}

class MarkDownloadCompleted(
    private val fragment: MusicChartFragment,
    private val music: Music
) {
    fun run() {
        fragment.downloadStates[music.id] = MusicChartFragment.DownloadUiState.COMPLETED
        fragment.downloadProgressMap[music.id] = 100
        fragment.chartAdapter.notifyDownloadStateChanged(music.id, MusicChartFragment.DownloadUiState.COMPLETED, 100)
    }
}
