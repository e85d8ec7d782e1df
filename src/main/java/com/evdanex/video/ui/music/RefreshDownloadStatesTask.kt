/*
 * Reconciles each listed track's download badge with the repository, reverting stale COMPLETED
 * states and marking found downloads COMPLETED at 100 percent.
 */
package com.evdanex.video.ui.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MusicSearchFragment.refreshDownloadStatesTask() {
    // Loops over a copy, so changes to musicList during the suspending lookups don't affect this
    // pass.
    for (music in musicList.toList()) {
        val isDownloadedById = downloadRepository.isMusicDownloaded(music.id)
        // The canonicalId lookup runs only when the id check fails.
        val isDownloaded = isDownloadedById || downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)
        val currentState = downloadStates[music.id]

        if (!isDownloaded && currentState == MusicSearchFragment.DownloadUiState.COMPLETED) {
            // UI maps and the adapter are changed only on the main dispatcher.
            withContext(Dispatchers.Main) {
                onDownloadDeleted(music.id)
            }
        } else if (isDownloaded && currentState != MusicSearchFragment.DownloadUiState.COMPLETED) {
            withContext(Dispatchers.Main) {
                downloadStates[music.id] = MusicSearchFragment.DownloadUiState.COMPLETED
                downloadProgressMap[music.id] = 100
                searchAdapter.notifyDownloadStateChanged(music.id, MusicSearchFragment.DownloadUiState.COMPLETED, 100)
            }
        }
    }
}
