/*
 * Gson target for a chart response: header fields plus a nested MusicItem list, matched by
 * property name except where @SerializedName gives another key.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * Text fields default to empty strings rather than null, so absent keys yield "", while musiclist
 * stays nullable.
 */
data class KwBangInfoResponse(
    val name: String = "",
    val pic: String = "",
    val pub: String = "",
    val num: String = "",
    val musiclist: List<MusicItem>? = null
) {
    /**
     * Numeric-looking values such as duration stay strings; nMinfo and formats are the only
     * nullable item fields.
     */
    data class MusicItem(
        val id: String = "",
        val name: String = "",
        val artist: String = "",
        val artistid: String = "",
        val album: String = "",
        val albumid: String = "",
        @SerializedName("song_duration") val duration: String = "",
        val pay: String = "",
        val online: String = "",
        @SerializedName("N_MINFO") val nMinfo: String? = null,
        val formats: String? = null
    )
}
