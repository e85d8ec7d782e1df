package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * 酷我专辑详情响应
 */
data class KwAlbumInfoResponse(
    @SerializedName("albumid") val albumid: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("artist") val artist: String? = null,
    @SerializedName("artistid") val artistid: String? = null,
    @SerializedName("img") val img: String? = null,
    @SerializedName("pub") val pub: String? = null,
    @SerializedName("info") val info: String? = null,
    @SerializedName("songnum") val songnum: String? = null,
    // 专辑歌曲列表
    @SerializedName("musiclist") val musicList: List<KwMusicListItem>? = null
)
