/*
 * Room access to watch_history: a Flow of entries newest watchTime first, lookup and removal by
 * vodId, and a row count. insert replaces any conflicting row, so re-inserting an entry with the
 * same key overwrites it instead of failing.
 */
package com.evdanex.video.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evdanex.video.data.db.entity.WatchHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {

    @Query("SELECT * FROM watch_history ORDER BY watchTime DESC")
    fun getAll(): Flow<List<WatchHistoryEntity>>

    /**
     * Returns null when this vodId has no entry.
     */
    @Query("SELECT * FROM watch_history WHERE vodId = :vodId")
    suspend fun getByVodId(vodId: Int): WatchHistoryEntity?

    /**
     * 获取观看历史总数
     */
    @Query("SELECT COUNT(*) FROM watch_history")
    suspend fun getCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: WatchHistoryEntity)

    @Delete
    suspend fun delete(history: WatchHistoryEntity)

    /**
     * Deletes without loading the entity first, unlike delete, which matches on the entity's
     * primary key.
     */
    @Query("DELETE FROM watch_history WHERE vodId = :vodId")
    suspend fun deleteByVodId(vodId: Int)

    @Query("DELETE FROM watch_history")
    suspend fun deleteAll()
}
