/*
 * Marks a song as fully downloaded in both fragment state maps when the repository finds it by ID
 * or by canonical ID.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

internal suspend fun loadChartDownloadCheck(
    self: MusicChartFragment,
    music: Music
) {
    if (self.downloadRepository.isMusicDownloaded(music.id)) {
        self.downloadStates[music.id] = MusicChartFragment.DownloadUiState.COMPLETED
        self.downloadProgressMap[music.id] = 100
    } else if (self.downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)) {
        self.downloadStates[music.id] = MusicChartFragment.DownloadUiState.COMPLETED
        self.downloadProgressMap[music.id] = 100
    }
}
