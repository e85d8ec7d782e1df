/*
 * Marks a chart row as downloading and passes the caller's progress value straight to the adapter.
 */
package com.evdanex.video.ui.music

fun MusicChartFragment.showProgressState(musicId: String, progress: Int) {
        chartAdapter.notifyDownloadStateChanged(musicId, MusicChartFragment.DownloadUiState.DOWNLOADING, progress)
    }
