/*
 * Gson model for one song entry in a list response; each property is read from the JSON key named
 * in its annotation, and every value, duration included, is a nullable string.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so any key missing from the JSON leaves its property null.
 */
data class KwMusicListItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("musicrid") val musicrid: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("artist") val artist: String? = null,
    @SerializedName("aartist") val aartist: String? = null,
    @SerializedName("album") val album: String? = null,
    @SerializedName("albumid") val albumid: String? = null,
    @SerializedName("allartistid") val allartistid: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("web_albumpic_short") val webAlbumpicShort: String? = null,
    @SerializedName("web_artistpic_short") val webArtistpicShort: String? = null,
    @SerializedName("N_MINFO") val nMinfo: String? = null
)
