/*
 * Holds one music setting as a text key and a text value in Room, so numbers or flags are turned
 * into strings by whoever stores them and parsed back when read.
 */
package com.evdanex.video.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 音乐设置键值对
 * 对应数据库表: music_settings
 * key is unique, so inserting a setting with REPLACE overwrites the earlier value of that key.
 */
@Entity(
    tableName = MusicSettingsEntity.TABLE_NAME,
    indices = [Index(value = ["key"], unique = true)]
)
data class MusicSettingsEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val key: String,
    val value: String
) {
    companion object {
        const val TABLE_NAME = "music_settings"
    }
}
