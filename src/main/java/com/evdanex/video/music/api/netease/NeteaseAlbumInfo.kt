/*
 * Album detail model whose fields Gson maps by their serialized names, plus a helper that requests
 * album details with a timestamp.
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

/**
 * 专辑详情信息
 */
data class NeteaseAlbumInfo(
    val id: Long = 0,
    val name: String = "",
    @SerializedName("picUrl")
    val picUrl: String? = null,
    @SerializedName("publishTime")
    val publishTime: Long = 0,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("artist")
    val artist: NeteaseAlbumInfoArtist? = null
)

/**
 * Passes System.currentTimeMillis() with the request map to getAlbum, so each call sends a fresh
 * timestamp.
 */
suspend fun NeteaseApiService.fetchAlbum(request: Map<String, Any>): NeteaseAlbumInfoResponse {
    return getAlbum(request, System.currentTimeMillis())
}
