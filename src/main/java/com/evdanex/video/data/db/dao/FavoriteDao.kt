/*
 * Room access to the favorites table: a Flow of favorites, newest addTime first, plus lookup and
 * existence checks by vodId. Inserts replace a conflicting row, so adding the same favorite twice
 * leaves one row.
 */
package com.evdanex.video.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evdanex.video.data.db.entity.FavoriteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {

    @Query("SELECT * FROM favorites ORDER BY addTime DESC")
    fun getAll(): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites WHERE vodId = :vodId")
    suspend fun getByVodId(vodId: Int): FavoriteEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(favorite: FavoriteEntity)

    @Delete
    suspend fun delete(favorite: FavoriteEntity)

    /**
     * Removes by vodId without needing the entity, unlike delete, which matches on the entity's
     * primary key.
     */
    @Query("DELETE FROM favorites WHERE vodId = :vodId")
    suspend fun deleteByVodId(vodId: Int)

    @Query("DELETE FROM favorites")
    suspend fun deleteAll()

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE vodId = :vodId)")
    suspend fun isFavorite(vodId: Int): Boolean
}
