/*
 * Fetches the download task entity for taskId from the fragment's downloadManager, returning null
 * when none is found.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

import kotlinx.coroutines.CoroutineScope

/** 根据 taskId 查询下载任务实体 */
internal class LoadTaskById(
    private val fragment: MusicSearchFragment,
    private val taskId: Long
) {
    suspend fun run(scope: CoroutineScope): MusicDownloadTaskEntity? {
        return fragment.downloadManager.getTaskById(taskId)
    }
}
