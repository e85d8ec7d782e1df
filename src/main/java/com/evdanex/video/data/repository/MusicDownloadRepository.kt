/*
 * Wraps MusicDownloadTaskDao so download code and UI reach task rows through one class. Most
 * methods pass straight through to the DAO. Some add logic on top: status-aware progress writes,
 * in-memory filtering of one snapshot of a DAO Flow, aggregate counts, and a file-moving path
 * migration. Status values are the MusicDownloadStatus integer constants throughout.
 */
package com.evdanex.video.data.repository

import com.evdanex.video.data.db.dao.MusicDownloadTaskDao
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.io.File

/**
 * 音乐下载仓库
 * 
 * 负责音乐下载任务的增删改查操作
 */
class MusicDownloadRepository(
    private val musicDownloadTaskDao: MusicDownloadTaskDao
) {
    
    /**
     * 插入下载任务
     */
    suspend fun insertTask(task: MusicDownloadTaskEntity): Long {
        // Returns whatever id the DAO insert yields; callers use that id with the taskId-based
        // update methods below.
        return musicDownloadTaskDao.insert(task)
    }
    
    /**
     * 更新下载任务
     */
    suspend fun updateTask(task: MusicDownloadTaskEntity) {
        musicDownloadTaskDao.update(task)
    }
    
    /**
     * 删除下载任务
     */
    suspend fun deleteTask(taskId: Long) {
        musicDownloadTaskDao.deleteById(taskId)
    }
    
    /**
     * 删除下载任务
     */
    suspend fun deleteTask(task: MusicDownloadTaskEntity) {
        musicDownloadTaskDao.delete(task)
    }
    
    /**
     * 根据ID获取下载任务
     */
    suspend fun getTaskById(taskId: Long): MusicDownloadTaskEntity? {
        return musicDownloadTaskDao.getById(taskId)
    }
    
    /**
     * 根据音乐ID获取下载任务
     */
    suspend fun getTaskByMusicId(musicId: String): MusicDownloadTaskEntity? {
        return musicDownloadTaskDao.getByMusicId(musicId)
    }
    
    /**
     * 更新下载任务状态
     */
    suspend fun updateStatus(taskId: Long, status: Int) {
        musicDownloadTaskDao.updateStatus(taskId, status)
    }
    
    /**
     * 更新下载进度
     */
    suspend fun updateProgress(taskId: Long, progress: Int, downloadedBytes: Long = 0) {
        // 获取当前任务状态，避免覆盖已完成/错误状态
        val task = musicDownloadTaskDao.getById(taskId)
        // A task that no longer exists is treated as IDLE and then goes through the same status
        // check as any other task.
        val currentStatus = task?.status ?: MusicDownloadStatus.IDLE
        // 如果当前状态是已完成或错误，不要更新为下载中
        val newStatus = when {
            // Only tasks that are still in flight are promoted to DOWNLOADING. For example, QUEUED
            // becomes DOWNLOADING, while PAUSED or COMPLETED keeps its status. That way a late
            // progress tick cannot bring a finished or stopped task back to life.
            isActiveState(currentStatus) -> MusicDownloadStatus.DOWNLOADING
            else -> currentStatus
        }
        // Progress and bytes are written even when the status is kept, so a paused task can still
        // record its latest progress.
        musicDownloadTaskDao.updateProgress(taskId, newStatus, progress, downloadedBytes)
    }

    /**
     * Defines the in-flight statuses; it also drives the active count in getDownloadStats.
     */
    private fun isActiveState(status: Int): Boolean {
        return status == MusicDownloadStatus.PENDING ||
               status == MusicDownloadStatus.QUEUED ||
               status == MusicDownloadStatus.PREPARING ||
               status == MusicDownloadStatus.DOWNLOADING
    }

    /**
     * Used only by getDownloadStats to group the network and Wi-Fi wait states into one count.
     */
    private fun isWaitingState(status: Int): Boolean {
        return status == MusicDownloadStatus.WAITING_NETWORK ||
               status == MusicDownloadStatus.WAITING_WIFI
    }
    
    /**
     * 更新下载完成状态
     */
    suspend fun updateCompleted(taskId: Long, localPath: String?) {
        musicDownloadTaskDao.updateCompleted(taskId, MusicDownloadStatus.COMPLETED, localPath)
    }

    /**
     * Performs two separate DAO writes. The completion write always happens, and the lyric write
     * follows only if it is needed.
     */
    suspend fun updateCompletedWithLyric(taskId: Long, localPath: String?, lyric: String?) {
        musicDownloadTaskDao.updateCompleted(taskId, MusicDownloadStatus.COMPLETED, localPath)
        // A null or blank lyric skips the lyric write, so any lyric already stored is left as it
        // was.
        if (!lyric.isNullOrBlank()) {
            musicDownloadTaskDao.updateLyric(taskId, lyric)
        }
    }
    
    /**
     * 更新下载错误状态
     */
    suspend fun updateError(taskId: Long, status: Int = MusicDownloadStatus.FAILED) {
        // The caller may pass another error status. Without one, the task is marked FAILED.
        musicDownloadTaskDao.updateError(taskId, status)
    }
    
    /**
     * 更新下载暂停状态
     */
    suspend fun updatePaused(taskId: Long, progress: Int) {
        // Writes 0 as downloaded bytes together with the paused progress value.
        musicDownloadTaskDao.updateProgress(taskId, MusicDownloadStatus.PAUSED, progress, 0L)
    }
    
    /**
     * 更新下载取消状态
     */
    suspend fun updateCancelled(taskId: Long) {
        musicDownloadTaskDao.updateStatus(taskId, MusicDownloadStatus.CANCELLED)
    }
    
    /**
     * 获取所有下载任务
     */
    fun getAllTasks(): Flow<List<MusicDownloadTaskEntity>> {
        return musicDownloadTaskDao.getAll()
    }
    
    /**
     * 根据状态获取下载任务
     */
    fun getTasksByStatus(status: Int): Flow<List<MusicDownloadTaskEntity>> {
        return musicDownloadTaskDao.getByStatus(status)
    }
    
    /**
     * 根据多个状态获取下载任务
     */
    fun getTasksByStatuses(statuses: List<Int>): Flow<List<MusicDownloadTaskEntity>> {
        return musicDownloadTaskDao.getByStatuses(statuses)
    }
    
    /**
     * 获取所有正在下载的任务
     */
    fun getActiveTasks(): Flow<List<MusicDownloadTaskEntity>> {
        return musicDownloadTaskDao.getActiveTasks()
    }
    
    /**
     * 获取所有已完成的下载任务
     */
    fun getCompletedTasks(): Flow<List<MusicDownloadTaskEntity>> {
        return musicDownloadTaskDao.getCompletedTasks()
    }

    /**
     * 获取可恢复任务
     */
    fun getRecoverableTasks(): Flow<List<MusicDownloadTaskEntity>> {
        return musicDownloadTaskDao.getRecoverableTasks()
    }
    
    /**
     * 删除所有已完成的任务
     */
    suspend fun deleteCompletedTasks() {
        musicDownloadTaskDao.deleteCompleted()
    }
    
    /**
     * 删除所有任务
     */
    suspend fun deleteAllTasks() {
        musicDownloadTaskDao.deleteAll()
    }
    
    /**
     * 暂停所有下载
     */
    suspend fun pauseAllTasks() {
        // 仅获取活动任务的Flow，未收集
        musicDownloadTaskDao.getActiveTasks()
    }
    
    /**
     * 获取下载统计信息
     */
    fun getDownloadStats(): Flow<MusicDownloadStats> {
        // Recomputes every count each time the full task list Flow emits.
        return musicDownloadTaskDao.getAll().map { value ->
            val total = value.size
            val active = value.count { isActiveState(it.status) }
            val completed = value.count { it.status == MusicDownloadStatus.COMPLETED }
            val failed = value.count { it.status == MusicDownloadStatus.FAILED }
            val paused = value.count { it.status == MusicDownloadStatus.PAUSED }
            val waiting = value.count { isWaitingState(it.status) }

            // Each count is taken on its own. A task whose status is in none of these groups adds
            // only to total, so total can be larger than the sum of the other five.
            MusicDownloadStats(
                total,
                active,
                completed,
                failed,
                paused,
                waiting
            )
        }
    }

    /**
     * 判断歌曲是否已下载（按musicId）
     */
    suspend fun isMusicDownloaded(musicId: String): Boolean {
        val task = musicDownloadTaskDao.getByMusicId(musicId)
        // Only a COMPLETED row counts as downloaded; a missing row or any other status gives
        // false.
        return task?.status == MusicDownloadStatus.COMPLETED
    }

    /**
     * 判断歌曲是否已下载（按canonicalId）
     */
    suspend fun isMusicDownloadedByCanonicalId(canonicalId: String): Boolean {
        val task = musicDownloadTaskDao.getCompletedByCanonicalId(canonicalId)
        return task != null
    }

    /**
     * 按canonicalId获取已下载任务
     */
    suspend fun getDownloadedTaskByCanonicalId(canonicalId: String): MusicDownloadTaskEntity? {
        return musicDownloadTaskDao.getCompletedByCanonicalId(canonicalId)
    }

    /**
     * 按canonicalId获取未结束的任务（等待、下载中、暂停），最新的在前
     */
    suspend fun getActiveTasksByCanonicalId(canonicalId: String): List<MusicDownloadTaskEntity> {
        // Takes a single snapshot of the active-task Flow and filters it by canonicalId in memory.
        // The order of the result is whatever order the DAO emits.
        return musicDownloadTaskDao.getActiveTasks().first().filter { it.canonicalId == canonicalId }
    }

    /**
     * Returns the same answer as isMusicDownloadedByCanonicalId.
     */
    suspend fun hasCompletedTaskByCanonicalId(canonicalId: String) = musicDownloadTaskDao.getCompletedByCanonicalId(canonicalId) != null

    /**
     * 按canonicalId判断是否有失败的任务
     */
    suspend fun hasFailedTaskByCanonicalId(canonicalId: String): Boolean {
        // Reads one snapshot of all FAILED tasks and checks whether any of them has this
        // canonicalId.
        return musicDownloadTaskDao.getByStatus(MusicDownloadStatus.FAILED).first().any { it.canonicalId == canonicalId }
    }

    /**
     * 获取歌曲下载的本地路径（按musicId）
     */
    suspend fun getDownloadedPath(musicId: String): String? {
        val task = musicDownloadTaskDao.getByMusicId(musicId)
        return task?.localPath
    }

    /**
     * 获取歌曲下载的本地路径（按canonicalId）
     */
    suspend fun getDownloadedPathByCanonicalId(canonicalId: String): String? {
        // Reads localPath from the DAO lookup for this canonicalId; a missing row gives null.
        val task = musicDownloadTaskDao.getDownloadedPathByCanonicalId(canonicalId)
        return task?.localPath
    }

    /**
     * 将旧下载路径迁移到新根目录
     * @param oldBasePath 旧根目录
     * @param newBasePath 新根目录
     */
    suspend fun migrateOldDownloadPath(oldBasePath: String, newBasePath: String) {
        // 迁移旧下载文件到新路径
        val oldDir = File(oldBasePath)
        // If the old root is missing or is not a directory, nothing is moved and no database row
        // changes.
        if (!oldDir.exists() || !oldDir.isDirectory) return

        val newDir = File(newBasePath)
        if (!newDir.exists()) {
            newDir.mkdirs()
        }

        // Uses one snapshot of all tasks. Only rows with a localPath that starts with oldBasePath
        // are migrated.
        val tasks = musicDownloadTaskDao.getAll().first()
        val oldTasks = tasks.filter { task ->
            val path = task.localPath ?: return@filter false
            path.startsWith(oldBasePath)
        }

        oldTasks.forEach { task ->
            val path = task.localPath ?: return@forEach
            val oldFile = File(path)
            if (!oldFile.exists()) return@forEach

            // The old root is removed and leading separators are trimmed. For example, old root
            // /a/music and path /a/music/x/y.mp3 give x/y.mp3, which becomes newDir/x/y.mp3.
            val relativePath = path.removePrefix(oldBasePath).trimStart('/', '\\')
            val newFile = File(newDir, relativePath)
            newFile.parentFile?.mkdirs()
            try {
                // The row is updated only after a successful rename, so a failed move leaves the
                // stored path pointing at the original file.
                if (oldFile.renameTo(newFile)) {
                    val updatedTask = task.copy(
                        localPath = newFile.absolutePath,
                        updateTime = System.currentTimeMillis()
                    )
                    musicDownloadTaskDao.update(updatedTask)
                }
            } catch (e: Exception) {
                // An exception on one task is printed and the loop goes on with the remaining
                // tasks.
                e.printStackTrace()
            }
        }

        // 旧目录为空时删除
        if (oldDir.listFiles()?.isEmpty() == true) {
            // The old root is removed only when listFiles returns an empty array; a null result
            // leaves it in place.
            oldDir.delete()
        }
    }

    /**
     * Exposes three status constants under repository-level names; their values are the same as
     * the matching MusicDownloadStatus constants.
     */
    companion object {
        const val STATUS_PENDING = MusicDownloadStatus.PENDING
        const val STATUS_DOWNLOADING = MusicDownloadStatus.DOWNLOADING
        const val STATUS_PAUSED = MusicDownloadStatus.PAUSED
    }
}
