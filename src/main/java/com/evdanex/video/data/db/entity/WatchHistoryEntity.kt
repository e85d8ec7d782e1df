/*
 * Keeps a resume point for a video episode in Room, identified by vodId and episodeName. No unique
 * index is declared, so the table itself does not stop several rows for the same episode.
 */
package com.evdanex.video.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地观看历史（电视端与播放页的续播进度）
 * 对应数据库表: watch_history
 * progress and duration are player positions in milliseconds; lastWatchTime is epoch milliseconds.
 */
@Entity(tableName = WatchHistoryEntity.TABLE_NAME)
data class WatchHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val vodId: Int,
    val vodName: String,
    val vodPic: String?,
    val episodeName: String,
    val progress: Long = 0,
    val duration: Long = 0,
    val lastWatchTime: Long = System.currentTimeMillis()
) {
    companion object {
        const val TABLE_NAME = "watch_history"
    }
}
