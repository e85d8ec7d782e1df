/*
 * Reconciles each album song's shown download state with the repository, switching to the main
 * thread only when a row must change.
 */
package com.evdanex.video.ui.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AlbumDetailActivity.refreshDownloadStatesLoop() {
    songs.forEach { music ->
        // A song also counts as downloaded when a copy with the same canonical id exists
        val isDownloaded = downloadRepository.isMusicDownloaded(music.id)
            || downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)
        val currentState = downloadStates[music.id]

        // Only a COMPLETED row is reset here; a song in any other state that is not yet
        // downloaded, such as one mid-download, is left alone.
        if (!isDownloaded && currentState == AlbumDetailActivity.DownloadUiState.COMPLETED) {
            withContext(Dispatchers.Main) { markDownloadIdle(music) }
        } else if (isDownloaded && currentState != AlbumDetailActivity.DownloadUiState.COMPLETED) {
            // Any state other than COMPLETED, including no entry at all, is promoted.
            withContext(Dispatchers.Main) { markDownloadCompleted(music) }
        }
    }
}
