/*
 * Room data-access contract for the download_tasks table. Flow-returning queries feed observers,
 * and Room re-runs them whenever the table changes; suspend queries and updates serve one-shot
 * reads and writes from coroutines. Status is stored as a plain Int, and several queries hard-code
 * its values, so those literals must match the values that callers write. Queries that compare a
 * nullable argument with = match no row when the argument is null, so those lookups return null or
 * false. Most updates stamp updateTime with System.currentTimeMillis(), read at each call unless
 * the caller passes a value.
 */
package com.evdanex.video.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadTaskDao {

    /**
     * Oldest task first. The Flow emits a new list after every change to download_tasks, not only
     * after changes to rows it already returned.
     */
    @Query("SELECT * FROM download_tasks ORDER BY createTime ASC")
    fun getAll(): Flow<List<DownloadTaskEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM download_tasks WHERE id = :id")
    suspend fun getById(id: Long): DownloadTaskEntity?

    @Query("SELECT * FROM download_tasks WHERE status = :status ORDER BY createTime ASC")
    fun getByStatus(status: Int): Flow<List<DownloadTaskEntity>>

    /**
     * Lists every task for the vodId across all episodes and play sources, oldest first.
     */
    @Query("SELECT * FROM download_tasks WHERE vodId = :vodId ORDER BY createTime ASC")
    fun getByVodId(vodId: Int): Flow<List<DownloadTaskEntity>>

    /** 根据vodId和episodeName查找任务 */
    @Query("SELECT * FROM download_tasks WHERE vodId = :vodId AND episodeName = :episodeName LIMIT 1")
    suspend fun getByVodIdAndEpisode(vodId: Int, episodeName: String): DownloadTaskEntity?

    /** 根据vodId, episodeName和playSourceId查找任务 */
    @Query("SELECT * FROM download_tasks WHERE vodId = :vodId AND episodeName = :episodeName AND playSourceId = :playSourceId LIMIT 1")
    suspend fun getByVodIdEpisodeAndSource(vodId: Int, episodeName: String?, playSourceId: String?): DownloadTaskEntity?

    /** 检查任务是否已存在（相同vodId、episodeName和playSourceId） */
    @Query("SELECT EXISTS(SELECT 1 FROM download_tasks WHERE vodId = :vodId AND episodeName = :episodeName AND playSourceId = :playSourceId)")
    suspend fun isEpisodeExistsWithSource(vodId: Int, episodeName: String?, playSourceId: String?): Boolean

    /** 检查任务是否已存在（相同vodId和episodeName，不区分线路） */
    @Query("SELECT EXISTS(SELECT 1 FROM download_tasks WHERE vodId = :vodId AND episodeName = :episodeName)")
    suspend fun isEpisodeExists(vodId: Int, episodeName: String?): Boolean

    /**
     * Room expands the list into one placeholder per element. Rows come back ordered by
     * createTime, not in the order of the statuses passed.
     */
    @Query("SELECT * FROM download_tasks WHERE status IN (:statuses) ORDER BY createTime ASC")
    fun getByStatuses(statuses: List<Int>): Flow<List<DownloadTaskEntity>>

    /** 应用重启后需要恢复的任务 */
    @Query("SELECT * FROM download_tasks WHERE status IN (1, 2, 3) ORDER BY createTime ASC")
    suspend fun getTasksForRecovery(): List<DownloadTaskEntity>

    /** 查询所有DOWNLOADING和DOWNLOADING_M3U8状态的任务 */
    @Query("SELECT * FROM download_tasks WHERE status IN (1, 2)")
    suspend fun getDownloadingTasks(): List<DownloadTaskEntity>

    /**
     * Returns a plain list rather than a Flow, so the result is a snapshot taken when the call
     * runs.
     */
    @Query("SELECT * FROM download_tasks WHERE status = 2")
    suspend fun getCompletedM3u8Tasks(): List<DownloadTaskEntity>

    /**
     * Touches only status and updateTime. Progress, byte counts and localPath keep their stored
     * values.
     */
    @Query("UPDATE download_tasks SET status = :status, updateTime = :updateTime WHERE id = :id")
    suspend fun updateStatus(id: Long, status: Int, updateTime: Long = System.currentTimeMillis())

    /**
     * Leaves downloadedBytes and totalBytes unchanged, so byte-based progress shown elsewhere can
     * lag behind this percentage.
     */
    @Query("UPDATE download_tasks SET status = :status, progress = :progress, updateTime = :updateTime WHERE id = :id")
    suspend fun updateProgress(id: Long, status: Int, progress: Int, updateTime: Long = System.currentTimeMillis())

    /**
     * totalBytes is filled from downloadedBytes only while it is still 0. For example, with
     * totalBytes 0 and downloadedBytes 5000 it becomes 5000. A later call with 8000 leaves it at
     * 5000, because the CASE then keeps the stored value.
     */
    @Query("UPDATE download_tasks SET status = :status, progress = :progress, downloadedBytes = :downloadedBytes, totalBytes = CASE WHEN totalBytes = 0 THEN :downloadedBytes ELSE totalBytes END, updateTime = :updateTime WHERE id = :id")
    suspend fun updateProgressWithBytes(id: Long, status: Int, progress: Int, downloadedBytes: Long, updateTime: Long = System.currentTimeMillis())

    /**
     * Progress is forced to 100 whatever it was before, and a null localPath stores NULL.
     */
    @Query("UPDATE download_tasks SET status = :status, progress = 100, localPath = :localPath, updateTime = :updateTime WHERE id = :id")
    suspend fun updateCompleted(id: Long, status: Int, localPath: String?, updateTime: Long = System.currentTimeMillis())

    /**
     * Each call adds one to retryCount on top of any value left by resetRetryCount or
     * incrementRetryCount. The two time defaults are read separately, so they can differ by a
     * millisecond.
     */
    @Query("UPDATE download_tasks SET status = :status, errorCode = :errorCode, errorMessage = :errorMessage, retryCount = retryCount + 1, lastErrorTime = :lastErrorTime, updateTime = :updateTime WHERE id = :id")
    suspend fun updateError(
        id: Long,
        status: Int,
        errorCode: Int,
        errorMessage: String?,
        lastErrorTime: Long = System.currentTimeMillis(),
        updateTime: Long = System.currentTimeMillis()
    )

    /**
     * Clears only the path column; status and progress stay as they were.
     */
    @Query("UPDATE download_tasks SET localPath = NULL WHERE id = :taskId")
    suspend fun clearLocalPath(taskId: Long)

    @Query("DELETE FROM download_tasks WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Removes every task of that vodId in one statement, whatever its status.
     */
    @Query("DELETE FROM download_tasks WHERE vodId = :vodId")
    suspend fun deleteByVodId(vodId: Int)

    @Query("DELETE FROM download_tasks")
    suspend fun deleteAll()

    /**
     * Deletes every row whose status is 6, the same value counted by getDownloadedEpisodeCount and
     * checked by isEpisodeDownloaded.
     */
    @Query("DELETE FROM download_tasks WHERE status = 6")
    suspend fun deleteCompleted()

    /**
     * Status 5 is removed here; rows with other statuses are kept.
     */
    @Query("DELETE FROM download_tasks WHERE status = 5")
    suspend fun deleteFailed()

    @Query("DELETE FROM download_tasks WHERE status = 7")
    suspend fun deleteCancelled()

    /**
     * Counts rows, not distinct episodes, so two rows for one episode from different play sources
     * both count.
     */
    @Query("SELECT COUNT(*) FROM download_tasks WHERE vodId = :vodId AND status = 6")
    suspend fun getDownloadedEpisodeCount(vodId: Int): Int

    /**
     * If episodeName is null, the comparison with NULL is never true, so the result is false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM download_tasks WHERE vodId = :vodId AND episodeName = :episodeName AND status = 6)")
    suspend fun isEpisodeDownloaded(vodId: Int, episodeName: String?): Boolean

    /** 重试计数重置 */
    @Query("UPDATE download_tasks SET retryCount = 0 WHERE id = :id")
    suspend fun resetRetryCount(id: Long)

    /** 增加重试计数 */
    @Query("UPDATE download_tasks SET retryCount = retryCount + 1 WHERE id = :id")
    suspend fun incrementRetryCount(id: Long)

    /** 更新实际时长 */
    @Query("UPDATE download_tasks SET actualDuration = :duration WHERE id = :id")
    suspend fun updateActualDuration(id: Long, duration: Double)

    /** 更新任务 */
    @Update
    suspend fun update(task: DownloadTaskEntity)

    /** 更新预估大小 */
    @Query("UPDATE download_tasks SET estimatedSize = :estimatedSize WHERE id = :id")
    suspend fun updateEstimatedSize(id: Long, estimatedSize: Long)

    /** 更新临时目录路径 */
    @Query("UPDATE download_tasks SET tempDirPath = :tempDirPath WHERE id = :id")
    suspend fun updateTempDirPath(id: Long, tempDirPath: String?)

    /** 查询卡在MERGING状态的M3U8任务 */
    @Query("SELECT * FROM download_tasks WHERE status = 4 AND tempDirPath IS NOT NULL AND m3u8PlaylistContent IS NOT NULL")
    suspend fun getStuckMergingTasks(): List<DownloadTaskEntity>

    /** 插入新任务 */
    @Insert
    suspend fun insert(task: DownloadTaskEntity): Long

    /** 删除任务（实体） */
    @Delete
    suspend fun delete(task: DownloadTaskEntity)
}
