/*
 * Holds one saved favorite video as read back from the local database.
 */
package com.evdanex.video.data.local

data class LocalFavorite(
    val id: Int = 0,
    val vodId: Int,
    val name: String,
    val pic: String?,
    val remarks: String?,
    val addTime: Long
)
