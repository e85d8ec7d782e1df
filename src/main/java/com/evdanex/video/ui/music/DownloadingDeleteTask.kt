/*
 * Deletes an in-progress download on the IO dispatcher (first its local file if present, then the
 * download itself, then its task record) and afterwards shows a toast.
 */
package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 正在下载的任务删除操作；删除本地文件、取消下载并删除任务记录。
 */
internal class DownloadingDeleteTask(
    private val fragment: MusicDownloadManagerFragment,
    private val task: MusicDownloadTaskEntity
) {
    suspend fun invoke() {
        withContext(Dispatchers.IO) {
            // A null localPath skips file removal, but cancellation and record deletion still run.
            task.localPath?.let { path ->
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            }
            fragment.downloadManager.cancelDownload(task.id)
            fragment.downloadRepository.deleteTask(task.id)
        }
        Toast.makeText(fragment.requireContext(), "已删除任务", Toast.LENGTH_SHORT).show()
    }
}
