/*
 * Room access to downloaded_vods: a Flow lists rows newest addTime first, and other methods look
 * up, check or remove rows by vodId. insert replaces any row whose key conflicts, so inserting the
 * same vod again overwrites it rather than failing. update changes only a row that already exists,
 * matched by primary key.
 */
package com.evdanex.video.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.evdanex.video.data.db.entity.DownloadedVodEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadedVodDao {

    @Query("SELECT * FROM downloaded_vods ORDER BY addTime DESC")
    fun getAll(): Flow<List<DownloadedVodEntity>>

    @Query("SELECT * FROM downloaded_vods WHERE vodId = :vodId")
    suspend fun getByVodId(vodId: Int): DownloadedVodEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM downloaded_vods WHERE vodId = :vodId)")
    suspend fun isVodDownloaded(vodId: Int): Boolean

    /**
     * Changes only totalEpisodes. When no row has this vodId, nothing is written and no error is
     * raised.
     */
    @Query("UPDATE downloaded_vods SET totalEpisodes = :episodeCount WHERE vodId = :vodId")
    suspend fun updateEpisodeCount(vodId: Int, episodeCount: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vod: DownloadedVodEntity)

    @Update
    suspend fun update(vod: DownloadedVodEntity)

    @Delete
    suspend fun delete(vod: DownloadedVodEntity)

    @Query("DELETE FROM downloaded_vods WHERE vodId = :vodId")
    suspend fun deleteByVodId(vodId: Int)

    @Query("DELETE FROM downloaded_vods")
    suspend fun deleteAll()
}
