package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * 酷我专辑列表项
 */
data class KwAlbumListItem(
    @SerializedName("albumid") val albumid: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("artist") val artist: String? = null,
    @SerializedName("artistid") val artistid: String? = null,
    @SerializedName("pic") val pic: String? = null,
    @SerializedName("pub") val pub: String? = null,
    @SerializedName("info") val info: String? = null,
    @SerializedName("musiccnt") val musiccnt: String? = null
)
