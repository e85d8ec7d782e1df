/*
 * Wraps a DownloadTaskDao so the rest of the app reads and changes download tasks through one
 * object that holds no state of its own; every value lives in the database rows. Most methods
 * forward one call to the DAO unchanged, but a few derive what they write. updateProgress picks
 * the status from the row's current status, updateError maps an error code to a status,
 * updateCompleted also clears the retry counter, and incrementRetryCount reads the row back after
 * writing. Query methods either return DAO Flows, which callers collect for changes, or suspend
 * and return one-shot lists used for recovery and cleanup.
 */
package com.evdanex.video.data.repository

import com.evdanex.video.data.db.dao.DownloadTaskDao
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.model.download.DownloadError
import com.evdanex.video.data.model.download.DownloadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 视频下载仓库
 * 提供对下载任务数据的访问封装
 */
class DownloadRepository(
    private val downloadTaskDao: DownloadTaskDao
) {
    
    // ================== CRUD 操作 ==================
    
    /**
     * 插入任务
     */
    suspend fun insertTask(task: DownloadTaskEntity): Long {
        // Returns the Long produced by the DAO insert unchanged, so callers use it as the new
        // task's id for the other taskId-based methods.
        return downloadTaskDao.insert(task)
    }
    
    /**
     * 更新任务
     */
    suspend fun updateTask(task: DownloadTaskEntity) {
        downloadTaskDao.update(task)
    }
    
    /**
     * 删除任务
     */
    suspend fun deleteTask(taskId: Long) {
        downloadTaskDao.deleteById(taskId)
    }
    
    /**
     * 删除任务实体
     */
    suspend fun deleteTask(task: DownloadTaskEntity) {
        downloadTaskDao.delete(task)
    }
    
    /**
     * 根据ID获取任务
     */
    suspend fun getTaskById(taskId: Long): DownloadTaskEntity? {
        return downloadTaskDao.getById(taskId)
    }
    
    /**
     * 根据视频ID、集数和播放源ID获取任务
     */
    suspend fun getTaskByVodEpisodeSource(vodId: Int, episodeName: String?, sourceId: String?): DownloadTaskEntity? {
        // Episode name and source id are both nullable and passed through as given; the result is
        // null when the DAO finds no row.
        return downloadTaskDao.getByVodIdEpisodeAndSource(vodId, episodeName, sourceId)
    }
    
    /**
     * 更新任务状态
     */
    suspend fun updateStatus(taskId: Long, status: Int) {
        downloadTaskDao.updateStatus(taskId, status)
    }
    
    /**
     * 更新任务进度
     */
    suspend fun updateProgress(taskId: Long, progress: Int, downloadedBytes: Long = 0) {
        // The row is read first because the status written with the progress depends on the
        // current one; a missing row is treated as IDLE.
        val task = downloadTaskDao.getById(taskId)
        val currentStatus = task?.status ?: DownloadStatus.IDLE
        
        // 状态 5..11 保持不变；其他活跃状态改为 4；其余状态保持不变
        val newStatus = when (currentStatus) {
            in DownloadStatus.PAUSED..DownloadStatus.MERGING -> currentStatus  // 保持特殊状态
            else -> {
                // The PAUSED..MERGING range relies on the declared order of the DownloadStatus
                // constants; outside it, any status DownloadState reports as active is rewritten
                // as DOWNLOADING, so a progress report moves such a task to DOWNLOADING while
                // paused or merging tasks keep their status.
                if (DownloadState.isActiveState(currentStatus)) {
                    DownloadStatus.DOWNLOADING
                } else {
                    currentStatus
                }
            }
        }
        
        // When the caller omits downloadedBytes, 0 is what gets passed here along with the chosen
        // status and progress.
        downloadTaskDao.updateProgressWithBytes(taskId, newStatus, progress, downloadedBytes)
    }
    
    /**
     * 更新任务错误信息
     */
    suspend fun updateError(taskId: Long, errorCode: Int, errorMessage: String?) {
        // Network errors put the task into a waiting status instead of failing it. Code 1009 is
        // the only one sent to WAITING_WIFI, other network codes go to WAITING_NETWORK, and every
        // non-network code goes to FAILED. For example, updateError(id, 1009, msg) stores
        // WAITING_WIFI, 1009 and msg together.
        val status = if (DownloadError.isNetworkError(errorCode)) {
            if (errorCode == 1009) {
                DownloadStatus.WAITING_WIFI
            } else {
                DownloadStatus.WAITING_NETWORK
            }
        } else {
            DownloadStatus.FAILED
        }
        downloadTaskDao.updateError(taskId, status, errorCode, errorMessage)
    }
    
    /**
     * 更新任务完成
     */
    suspend fun updateCompleted(taskId: Long, localPath: String?) {
        // COMPLETED and the final path are written first, then a second DAO call resets the retry
        // counter, so a finished task carries no leftover retry count.
        downloadTaskDao.updateCompleted(taskId, DownloadStatus.COMPLETED, localPath)
        downloadTaskDao.resetRetryCount(taskId)
    }
    
    /**
     * 更新任务为暂停状态
     */
    suspend fun updatePaused(taskId: Long, progress: Int) {
        // Forces PAUSED whatever the current status is, and unlike updateProgress passes no byte
        // count.
        downloadTaskDao.updateProgress(taskId, DownloadStatus.PAUSED, progress)
    }
    
    /**
     * 更新任务为取消状态
     */
    suspend fun updateCancelled(taskId: Long) {
        // Only the status changes; the row stays until a delete such as deleteCancelledTasks
        // removes it.
        downloadTaskDao.updateStatus(taskId, DownloadStatus.CANCELLED)
    }
    
    /**
     * 增加重试次数
     */
    suspend fun incrementRetryCount(taskId: Long): Int {
        // Increments in the database and then re-reads the row to return the stored count. For
        // example, a count of 2 becomes 3 and 3 is returned; if the task no longer exists, 0 is
        // returned.
        downloadTaskDao.incrementRetryCount(taskId)
        return downloadTaskDao.getById(taskId)?.retryCount ?: 0
    }
    
    /**
     * 重置重试次数
     */
    suspend fun resetRetryCount(taskId: Long) {
        downloadTaskDao.resetRetryCount(taskId)
    }
    
    /**
     * 更新临时目录路径
     */
    suspend fun updateTempDirPath(taskId: Long, tempDirPath: String?) {
        downloadTaskDao.updateTempDirPath(taskId, tempDirPath)
    }
    
    /**
     * 更新预估文件大小
     */
    suspend fun updateEstimatedSize(taskId: Long, estimatedSize: Long) {
        downloadTaskDao.updateEstimatedSize(taskId, estimatedSize)
    }
    
    /**
     * 更新实际时长
     */
    suspend fun updateActualDuration(taskId: Long, duration: Double) {
        downloadTaskDao.updateActualDuration(taskId, duration)
    }
    
    // ================== 查询操作 ==================
    
    /**
     * 获取所有任务
     */
    fun getAllTasks(): Flow<List<DownloadTaskEntity>> {
        return downloadTaskDao.getAll()
    }
    
    /**
     * 根据状态获取任务
     */
    fun getTasksByStatus(status: Int): Flow<List<DownloadTaskEntity>> {
        return downloadTaskDao.getByStatus(status)
    }
    
    /**
     * 根据状态列表获取任务
     */
    fun getTasksByStatuses(statuses: List<Int>): Flow<List<DownloadTaskEntity>> {
        return downloadTaskDao.getByStatuses(statuses)
    }
    
    /**
     * 获取活跃任务
     */
    fun getActiveTasks(): Flow<List<DownloadTaskEntity>> {
        // These four statuses are the set this method treats as active and hands to the same
        // multi-status query as getTasksByStatuses.
        val states = listOf(
            DownloadStatus.PENDING,
            DownloadStatus.QUEUED,
            DownloadStatus.PREPARING,
            DownloadStatus.DOWNLOADING
        )
        return downloadTaskDao.getByStatuses(states)
    }
    
    /**
     * 获取可恢复任务
     */
    fun getRecoverableTasks(): Flow<List<DownloadTaskEntity>> {
        // Paused, failed and both waiting statuses form the set offered for resuming.
        val states = listOf(
            DownloadStatus.PAUSED,
            DownloadStatus.FAILED,
            DownloadStatus.WAITING_NETWORK,
            DownloadStatus.WAITING_WIFI
        )
        return downloadTaskDao.getByStatuses(states)
    }
    
    /**
     * 获取已完成任务
     */
    fun getCompletedTasks(): Flow<List<DownloadTaskEntity>> {
        return downloadTaskDao.getByStatus(DownloadStatus.COMPLETED)
    }
    
    /**
     * 获取失败任务
     */
    fun getFailedTasks(): Flow<List<DownloadTaskEntity>> {
        return downloadTaskDao.getByStatus(DownloadStatus.FAILED)
    }
    
    /**
     * 获取用于恢复的任务列表
     */
    suspend fun getTasksForRecovery(): List<DownloadTaskEntity> {
        // Returns a one-shot list, not a Flow, so callers get a snapshot taken at the moment of
        // the call.
        return downloadTaskDao.getTasksForRecovery()
    }
    
    /**
     * 获取已完成的 M3U8 任务
     */
    suspend fun getCompletedM3u8Tasks(): List<DownloadTaskEntity> {
        return downloadTaskDao.getCompletedM3u8Tasks()
    }
    
    /**
     * 获取卡在 MERGING 状态的任务
     */
    suspend fun getStuckMergingTasks(): List<DownloadTaskEntity> {
        return downloadTaskDao.getStuckMergingTasks()
    }
    
    /**
     * 清除任务的本地路径
     */
    suspend fun clearLocalPath(taskId: Long) {
        downloadTaskDao.clearLocalPath(taskId)
    }
    
    /**
     * 获取特定视频的任务
     */
    fun getTasksByVodId(vodId: Int): Flow<List<DownloadTaskEntity>> {
        return downloadTaskDao.getByVodId(vodId)
    }
    
    // ================== 删除操作 ==================
    
    
    /**
     * 删除已完成的任务
     */
    suspend fun deleteCompletedTasks() {
        downloadTaskDao.deleteCompleted()
    }
    
    /**
     * 删除失败的任务
     */
    suspend fun deleteFailedTasks() {
        downloadTaskDao.deleteFailed()
    }
    
    /**
     * 删除已取消的任务
     */
    suspend fun deleteCancelledTasks() {
        downloadTaskDao.deleteCancelled()
    }
    
    /**
     * 删除所有任务
     */
    suspend fun deleteAllTasks() {
        downloadTaskDao.deleteAll()
    }
    
    // ================== 批量操作 ==================
    
    /**
     * 批量暂停所有活跃任务
     */
    suspend fun pauseAllTasks() {
        // Works on the one-shot recovery snapshot; only tasks whose status DownloadState reports
        // as active are set to PAUSED, each through its own DAO call, and their progress is left
        // untouched.
        val tasks = downloadTaskDao.getTasksForRecovery()
        tasks.forEach { task ->
            if (DownloadState.isActiveState(task.status)) {
                downloadTaskDao.updateStatus(task.id, DownloadStatus.PAUSED)
            }
        }
    }
    
    /**
     * 获取下载统计信息
     */
    fun getDownloadStats(): Flow<DownloadStats> {
        // Recomputed from the full task list on every emission of getAll. Arguments are
        // positional: total, active, completed, failed, paused, waiting. For example, statuses
        // COMPLETED, FAILED, COMPLETED give total 3, completed 2, failed 1 and paused 0.
        return downloadTaskDao.getAll().map { tasks ->
            DownloadStats(
                tasks.size,
                tasks.count { DownloadState.isActiveState(it.status) },
                tasks.count { it.status == DownloadStatus.COMPLETED },
                tasks.count { it.status == DownloadStatus.FAILED },
                tasks.count { it.status == DownloadStatus.PAUSED },
                tasks.count { DownloadState.isWaitingState(it.status) }
            )
        }
    }
    
    // ================== 检查操作 ==================
    
    /**
     * 检查集数是否已存在
     */
    suspend fun isEpisodeExists(vodId: Int, episodeName: String?): Boolean {
        // Matches on video id and episode name only; isEpisodeExistsWithSource below also passes
        // the source id.
        return downloadTaskDao.isEpisodeExists(vodId, episodeName)
    }
    
    /**
     * 检查集数是否已存在（包含播放源ID）
     */
    suspend fun isEpisodeExistsWithSource(vodId: Int, episodeName: String?, sourceId: String?): Boolean {
        return downloadTaskDao.isEpisodeExistsWithSource(vodId, episodeName, sourceId)
    }
    
    /**
     * 检查集数是否已下载完成
     */
    suspend fun isEpisodeDownloaded(vodId: Int, episodeName: String?): Boolean {
        // The DAO result is returned directly; it is a suspend one-shot check, not a Flow.
        return downloadTaskDao.isEpisodeDownloaded(vodId, episodeName)
    }
    
    /**
     * 获取视频已下载的集数数量
     */
    suspend fun getDownloadedEpisodeCount(vodId: Int): Int {
        // Count comes straight from the DAO for the given video id, with no filtering here.
        return downloadTaskDao.getDownloadedEpisodeCount(vodId)
    }
}
