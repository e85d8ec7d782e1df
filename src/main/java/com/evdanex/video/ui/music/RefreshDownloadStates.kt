/*
 * Brings the in-memory download state and progress maps in line with the download records for each
 * playlist song; no rows are redrawn here.
 */
package com.evdanex.video.ui.music

suspend fun PlaylistBottomSheetFragment.refreshDownloadStates() {

    for (music in playerManager.playlist) {
        val dbCompleted = playerManager.downloadRepository.isMusicDownloaded(music.id) ||
                playerManager.downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)
        val mapState = downloadStates[music.id]

        // A COMPLETED entry with no record is dropped, along with its progress.
        if (!dbCompleted && mapState == PlaylistBottomSheetFragment.DownloadUiState.COMPLETED) {
            downloadStates.remove(music.id)
            downloadProgressMap.remove(music.id)
        } else if (dbCompleted && mapState != PlaylistBottomSheetFragment.DownloadUiState.COMPLETED) {
            downloadStates[music.id] = PlaylistBottomSheetFragment.DownloadUiState.COMPLETED
            downloadProgressMap[music.id] = 100
        }
    }
}
