/*
 * Cleans up after a failed download task. It first finds the song's canonicalId: from the
 * fragment's taskId-to-musicId map and the current playlist, or else from the download manager's
 * stored task on the IO dispatcher. It then clears download state and progress for every playlist
 * entry sharing that canonicalId. Finally, on the main thread, it refreshes the list and shows a
 * failure toast, but only while the fragment is attached.
 */
package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.music.download.MusicDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载失败时清除相关下载状态并刷新 UI。
 */
class OnFailedSuspend(
    private val fragment: PlaylistBottomSheetFragment,
    private val taskId: Long,
    private val downloadManager: MusicDownloadManager
) {
    suspend operator fun invoke() {
        // taskIdToMusicId 不含 taskId 时，从下载任务中取 canonicalId
        val musicId = fragment.taskIdToMusicId[taskId]
        val canonicalId = if (musicId != null) {
            fragment.playerManager.playlist.find { it.id == musicId }?.canonicalId
        } else {
            withContext(Dispatchers.IO) { downloadManager.getTaskById(taskId)?.canonicalId }
        }
        // If no canonicalId is found, nothing is cleared and no toast appears.
        if (canonicalId != null) {
            // 清除该 canonicalId 所有相关 musicId 的下载状态
            fragment.playerManager.playlist.forEach { music ->
                if (music.canonicalId == canonicalId) {
                    fragment.downloadStates.remove(music.id)
                    fragment.downloadProgressMap.remove(music.id)
                }
            }
            withContext(Dispatchers.Main) {
                if (fragment.isAdded) fragment.refreshAllItems()
                if (fragment.isAdded) {
                    Toast.makeText(fragment.requireContext(), "下载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
