package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

/** 专辑列表中的歌手信息 */
data class NeteaseArtistAlbumsArtist(
    val id: Long = 0,
    val name: String = "",
    @SerializedName("picUrl") val picUrl: String? = null,
    @SerializedName("img1v1Url") val img1v1Url: String? = null,
    @SerializedName("briefDesc") val briefDesc: String? = null,
    @SerializedName("alias") val alias: List<String>? = null,
    @SerializedName("albumSize") val albumSize: Int = 0,
    @SerializedName("musicSize") val musicSize: Int = 0
)
