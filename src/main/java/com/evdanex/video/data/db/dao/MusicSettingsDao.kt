/*
 * Key-value store of music settings in Room. getByKey reads one entry, insert with REPLACE writes
 * or overwrites one, and getAll streams every entry ordered by id.
 */
package com.evdanex.video.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.evdanex.video.data.db.entity.MusicSettingsEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MusicSettingsDao {

    @Query("SELECT * FROM music_settings ORDER BY id")
    fun getAll(): Flow<List<MusicSettingsEntity>>

    /**
     * The key column is quoted with backticks because KEY is an SQL keyword. The method returns
     * null when the key is absent.
     */
    @Query("SELECT * FROM music_settings WHERE `key` = :key")
    suspend fun getByKey(key: String): MusicSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(setting: MusicSettingsEntity): Long

    @Update
    suspend fun update(setting: MusicSettingsEntity)

    @Query("DELETE FROM music_settings WHERE `key` = :key")
    suspend fun deleteByKey(key: String)

    @Query("DELETE FROM music_settings")
    suspend fun deleteAll()
}
