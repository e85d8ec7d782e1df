/*
 * Room access to music_download_tasks. Flow queries stream task lists as the table changes, and
 * suspend methods read snapshots and write status, progress, lyric and canonicalId. The lookups by
 * canonicalId take the row with the latest updateTime, so keeping updateTime current on each write
 * decides which of several matching rows is returned. insert uses REPLACE, so a conflicting key
 * overwrites the stored row instead of throwing. updateError writes only status and updateTime,
 * with no error details or retry count.
 */
package com.evdanex.video.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MusicDownloadTaskDao {

    @Query("SELECT * FROM music_download_tasks ORDER BY createTime ASC")
    fun getAll(): Flow<List<MusicDownloadTaskEntity>>

    /**
     * One-shot snapshot of the same rows that getAll streams.
     */
    @Query("SELECT * FROM music_download_tasks ORDER BY createTime ASC")
    suspend fun getAllOnce(): List<MusicDownloadTaskEntity>

    @Query("SELECT * FROM music_download_tasks WHERE id = :id")
    suspend fun getById(id: Long): MusicDownloadTaskEntity?

    @Query("SELECT * FROM music_download_tasks WHERE musicId = :musicId")
    suspend fun getByMusicId(musicId: String): MusicDownloadTaskEntity?

    @Query("SELECT * FROM music_download_tasks WHERE status = :status ORDER BY createTime ASC")
    fun getByStatus(status: Int): Flow<List<MusicDownloadTaskEntity>>

    @Query("SELECT * FROM music_download_tasks WHERE status IN (:statuses) ORDER BY createTime ASC")
    fun getByStatuses(statuses: List<Int>): Flow<List<MusicDownloadTaskEntity>>

    /**
     * The status literals 0, 1 and 2 are hard-coded, so they must match the values callers write
     * through updateStatus and updateProgress.
     */
    @Query("SELECT * FROM music_download_tasks WHERE status IN (0, 1, 2) ORDER BY createTime ASC")
    fun getRecoverableTasks(): Flow<List<MusicDownloadTaskEntity>>

    /**
     * Runs the same query as getRecoverableTasks, so both Flows emit identical lists.
     */
    @Query("SELECT * FROM music_download_tasks WHERE status IN (0, 1, 2) ORDER BY createTime ASC")
    fun getActiveTasks(): Flow<List<MusicDownloadTaskEntity>>

    /**
     * Newest first, unlike the other lists in this DAO.
     */
    @Query("SELECT * FROM music_download_tasks WHERE status = 3 ORDER BY createTime DESC")
    fun getCompletedTasks(): Flow<List<MusicDownloadTaskEntity>>

    @Query("UPDATE music_download_tasks SET status = :status, updateTime = :updateTime WHERE id = :id")
    suspend fun updateStatus(id: Long, status: Int, updateTime: Long = System.currentTimeMillis())

    /**
     * Writes downloadedBytes but never totalBytes, which keeps whatever value was inserted.
     */
    @Query("UPDATE music_download_tasks SET status = :status, progress = :progress, downloadedBytes = :downloadedBytes, updateTime = :updateTime WHERE id = :id")
    suspend fun updateProgress(id: Long, status: Int, progress: Int, downloadedBytes: Long, updateTime: Long = System.currentTimeMillis())

    /**
     * Progress is forced to 100, and a null localPath stores NULL.
     */
    @Query("UPDATE music_download_tasks SET status = :status, progress = 100, localPath = :localPath, updateTime = :updateTime WHERE id = :id")
    suspend fun updateCompleted(id: Long, status: Int, localPath: String?, updateTime: Long = System.currentTimeMillis())

    @Query("UPDATE music_download_tasks SET lyric = :lyric, updateTime = :updateTime WHERE id = :id")
    suspend fun updateLyric(id: Long, lyric: String?, updateTime: Long = System.currentTimeMillis())

    /**
     * canonicalId is non-null here. The canonicalId lookups find this task only once its status is
     * also 3.
     */
    @Query("UPDATE music_download_tasks SET canonicalId = :canonicalId, updateTime = :updateTime WHERE id = :id")
    suspend fun updateCanonicalId(id: Long, canonicalId: String, updateTime: Long = System.currentTimeMillis())

    /**
     * 根据canonicalId查找已完成的下载任务
     */
    @Query("SELECT * FROM music_download_tasks WHERE status = 3 AND canonicalId = :canonicalId ORDER BY updateTime DESC LIMIT 1")
    suspend fun getCompletedByCanonicalId(canonicalId: String): MusicDownloadTaskEntity?

    @Query("UPDATE music_download_tasks SET status = :status, updateTime = :updateTime WHERE id = :id")
    suspend fun updateError(id: Long, status: Int, updateTime: Long = System.currentTimeMillis())

    @Query("DELETE FROM music_download_tasks WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Removes status 3 rows, the same value the completed lookups require.
     */
    @Query("DELETE FROM music_download_tasks WHERE status = 3")
    suspend fun deleteCompleted()

    /**
     * With REPLACE, the conflicting row is removed and the new one inserted. The returned Long is
     * the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: MusicDownloadTaskEntity): Long

    /**
     * Matches by primary key and changes nothing if no such row exists.
     */
    @Update
    suspend fun update(task: MusicDownloadTaskEntity)

    @Delete
    suspend fun delete(task: MusicDownloadTaskEntity)

    @Query("DELETE FROM music_download_tasks")
    suspend fun deleteAll()

    /**
     * 按canonicalId查找已下载到本地的任务
     */
    @Query("SELECT * FROM music_download_tasks WHERE status = 3 AND canonicalId = :canonicalId AND localPath IS NOT NULL ORDER BY updateTime DESC LIMIT 1")
    suspend fun getDownloadedPathByCanonicalId(canonicalId: String): MusicDownloadTaskEntity?
}
