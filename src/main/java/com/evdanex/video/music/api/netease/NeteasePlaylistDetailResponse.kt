/*
 * Wraps a playlist-detail reply as a status code plus an optional playlist whose tracks reuse the
 * song type.
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

/** 网易歌单详情响应 */
data class NeteasePlaylistDetailResponse(
    val code: Int = 0,
    val playlist: Playlist? = null
) {
    /**
     * Every field has a default, so absent keys stay 0, empty or null.
     */
    data class Playlist(
        val id: Long = 0,
        val name: String = "",
        @SerializedName("coverImgUrl") val coverImgUrl: String = "",
        val description: String = "",
        @SerializedName("trackCount") val trackCount: Int = 0,
        val tracks: List<NeteaseSong>? = null
    )
}
