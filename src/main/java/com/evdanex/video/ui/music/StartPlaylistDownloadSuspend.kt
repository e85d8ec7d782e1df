/*
 * Queues a download of one song at the chosen bit-rate type. It marks the song as downloading at 0
 * progress in the fragment's maps, redraws its row, starts the download service for the new task
 * id, and shows a toast naming the song and bit-rate label.
 */
package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.download.MusicDownloadService
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType

/**
 * 从播放列表弹窗添加下载任务并立即开始下载。
 */
class StartPlaylistDownloadSuspend(
    private val downloadManager: MusicDownloadManager,
    private val music: Music,
    private val brType: MusicBrType,
    private val fragment: PlaylistBottomSheetFragment
) {
    suspend operator fun invoke() {
        val taskId = downloadManager.addDownloadTask(music, brType)
        // OnFailedSuspend reads this mapping later to find the musicId for a failed task.
        fragment.taskIdToMusicId[taskId] = music.id
        fragment.downloadStates[music.id] = PlaylistBottomSheetFragment.DownloadUiState.DOWNLOADING
        fragment.downloadProgressMap[music.id] = 0
        fragment.refreshItemByMusicId(music.id)
        MusicDownloadService.startDownload(fragment.requireContext(), taskId)
        Toast.makeText(
            fragment.requireContext(),
            "开始下载: ${music.name} (${brType.label})",
            Toast.LENGTH_SHORT
        ).show()
    }
}
