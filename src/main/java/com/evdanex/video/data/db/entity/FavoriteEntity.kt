package com.evdanex.video.data.db.entity

/**
 * addTime defaults to epoch milliseconds at construction, not at storage.
 */
data class FavoriteEntity(
    val id: Long = 0,
    val vodId: Int,
    val vodName: String,
    val vodPic: String?,
    val addTime: Long = System.currentTimeMillis()
)
