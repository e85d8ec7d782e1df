/*
 * Tells the adapter which songs the download check marked as completed, and sends nothing once the
 * scope is cancelled.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.loadChartMarkCompleted(
    songs: List<Music>,
    self: MusicChartFragment
) {
    // Checked once, before the loop, so a cancellation later during the loop does not stop it.
    if (!isActive) return
    songs.forEach { song ->
        val state = self.downloadStates[song.id]
        // Only COMPLETED songs are notified, always with progress 100; other rows keep what they
        // already show.
        if (state == MusicChartFragment.DownloadUiState.COMPLETED) {
            self.chartAdapter.notifyDownloadStateChanged(
                song.id,
                MusicChartFragment.DownloadUiState.COMPLETED,
                100
            )
        }
    }
}
