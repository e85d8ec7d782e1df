/*
 * Album count plus an album list that stays null when the response omits it.
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

data class NeteaseSearchAlbumResult(
    @SerializedName("albumCount") val albumCount: Int = 0,
    @SerializedName("albums") val albums: List<NeteaseSearchAlbumItem>? = null
)
