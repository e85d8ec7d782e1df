/*
 * Holds one hot-album entry read by Gson, with the artist as a nested object; absent numbers stay
 * 0 and absent text is empty or null.
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

data class NeteaseHotAlbumItem(
    val id: Long = 0,
    val name: String = "",
    @SerializedName("picUrl") val picUrl: String? = null,
    @SerializedName("publishTime") val publishTime: Long = 0,
    @SerializedName("description") val description: String? = null,
    @SerializedName("artist") val artist: NeteaseHotAlbumArtist? = null
)
