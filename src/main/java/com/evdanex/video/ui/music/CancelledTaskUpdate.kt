/*
 * Clears the download state of every playlist entry sharing a cancelled task's canonical id, then
 * refreshes those entries on the main dispatcher; the id is read from the in-memory task map
 * first, else from the stored task on IO.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.download.MusicDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistBottomSheetFragment.applyCancelledTask(
    taskId: Long,
    downloadManager: MusicDownloadManager
) {
    // A known task id resolves through the playlist only; otherwise the stored task is looked up.
    val musicId = taskIdToMusicId[taskId]
    // A mapped music id missing from the playlist yields null here, with no fallback to the stored
    // task.
    val canonicalId = if (musicId != null) {
        playerManager.playlist.find { it.id == musicId }?.canonicalId
    } else {
        withContext(Dispatchers.IO) {
            downloadManager.getTaskById(taskId)
        }?.canonicalId
    }

    canonicalId?.let { canonical ->
        playerManager.playlist.forEach { music ->
            if (music.canonicalId == canonical) {
                downloadStates.remove(music.id)
                downloadProgressMap.remove(music.id)
            }
        }
        // Runs after the maps are updated, so the refresh sees the cleared state.
        withContext(Dispatchers.Main) {
            refreshAllItemsByCanonicalId(canonical)
        }
    }
}
