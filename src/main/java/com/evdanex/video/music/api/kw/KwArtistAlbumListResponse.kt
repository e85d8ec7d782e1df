/*
 * Gson model for an artist's album list; total and pn arrive as strings, and every field may be
 * null.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

data class KwArtistAlbumListResponse(
    @SerializedName("total") val total: String? = null,
    @SerializedName("pn") val pn: String? = null,
    @SerializedName("albumlist") val albumList: List<KwAlbumListItem>? = null
)
