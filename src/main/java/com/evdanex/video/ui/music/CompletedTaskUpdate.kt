/*
 * Marks every playlist entry sharing a completed task's canonical id as COMPLETED at 100 percent,
 * then refreshes them on the main dispatcher; the id comes from the in-memory task map, else from
 * the stored task read on IO.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.download.MusicDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistBottomSheetFragment.applyCompletedTask(
    taskId: Long,
    downloadManager: MusicDownloadManager
) {
    // A known task id resolves through the playlist only; otherwise the stored task is looked up.
    val musicId = taskIdToMusicId[taskId]
    // If the mapped music id is no longer in the playlist, this is null and nothing is updated.
    val canonicalId = if (musicId != null) {
        playerManager.playlist.find { it.id == musicId }?.canonicalId
    } else {
        withContext(Dispatchers.IO) {
            downloadManager.getTaskById(taskId)
        }?.canonicalId
    }

    // Several playlist entries with the same canonical id all flip together, not just the one tied
    // to the task.
    canonicalId?.let { canonical ->
        playerManager.playlist.forEach { music ->
            if (music.canonicalId == canonical) {
                downloadStates[music.id] = PlaylistBottomSheetFragment.DownloadUiState.COMPLETED
                downloadProgressMap[music.id] = 100
            }
        }
        withContext(Dispatchers.Main) {
            refreshAllItemsByCanonicalId(canonical)
        }
    }
}
