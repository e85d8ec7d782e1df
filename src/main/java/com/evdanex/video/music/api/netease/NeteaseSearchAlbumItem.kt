/*
 * One album search hit. Picture, description and artist may be null, and publishTime is 0 when
 * absent. The serialized names match the property names.
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

data class NeteaseSearchAlbumItem(
    val id: Long = 0L,
    val name: String = "",
    @SerializedName("picUrl") val picUrl: String? = null,
    @SerializedName("publishTime") val publishTime: Long = 0L,
    @SerializedName("description") val description: String? = null,
    @SerializedName("artist") val artist: NeteaseSearchAlbumArtist? = null
)
