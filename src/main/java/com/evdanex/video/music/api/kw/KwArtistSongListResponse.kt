/*
 * Gson target for a paged artist song listing, whose items reuse KwMusicListItem.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * total and pn arrive as strings and need parsing before any arithmetic; musicList is null when
 * its key is absent.
 */
data class KwArtistSongListResponse(
    @SerializedName("total") val total: String? = null,
    @SerializedName("pn") val pn: String? = null,
    @SerializedName("artist") val artist: String? = null,
    @SerializedName("musiclist") val musicList: List<KwMusicListItem>? = null
)
