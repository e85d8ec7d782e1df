package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * 酷我音乐搜索结果项
 */
data class KwAbsItem(
    @SerializedName("MUSICRID") val musicRid: String? = null,
    @SerializedName("NAME") val name: String? = null,
    @SerializedName("ARTIST") val artist: String? = null,
    @SerializedName("ALBUM") val album: String? = null,
    @SerializedName("web_albumpic_short") val webAlbumpicShort: String? = null,

    @SerializedName("web_artistpic_short") val webArtistpicShort: String? = null,

    @SerializedName("DURATION") val duration: String? = null,
    @SerializedName("N_MINFO") val nMinfo: String? = null,

    @SerializedName("ALBUMID") val albumId: String? = null,
    @SerializedName("ARTISTID") val allArtistId: String? = null

)
