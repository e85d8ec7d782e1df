/*
 * Room row in the favorites table. An id of 0 lets Room generate the key, and addTime defaults to
 * creation time in milliseconds.
 */
package com.evdanex.video.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val vodId: Int,
    val vodName: String,
    val vodPic: String?,
    val addTime: Long = System.currentTimeMillis()
)
