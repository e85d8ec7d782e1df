/*
 * Deletes each listed completed download's local file, prunes emptied parent folders, then removes
 * its task record.
 */
package com.evdanex.video.ui.music

internal suspend fun MusicDownloadManagerFragment.batchDeleteCompleted(idsToDelete: List<Long>) {
    for (taskId in idsToDelete) {
        val task = completedTaskList.find { it.id == taskId }
        task?.localPath?.let { path ->
            val file = java.io.File(path)
            if (file.exists()) { file.delete(); cleanupEmptyDirs(file.parentFile) }
        }
        // The record is deleted even when the id is missing from the completed list.
        downloadRepository.deleteTask(taskId)
    }
}
