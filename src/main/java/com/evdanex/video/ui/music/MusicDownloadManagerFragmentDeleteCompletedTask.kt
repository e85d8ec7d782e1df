/*
 * Deletes one completed task's local file if present, prunes empty parent folders, then removes
 * the stored record.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

internal suspend fun MusicDownloadManagerFragment.deleteCompletedTask(task: MusicDownloadTaskEntity) {
    // 删除本地文件和空父目录
    task.localPath?.let { path ->
        val file = java.io.File(path)
        if (file.exists()) { file.delete(); cleanupEmptyDirs(file.parentFile) }
    }
    
    downloadRepository.deleteTask(task)
}
