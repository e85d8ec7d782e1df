/*
 * Gson model for album search results; total, pn and rn arrive as strings, and albumList may be
 * null.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

data class KwSearchAlbumResponse(
    @SerializedName("total") val total: String? = null,
    @SerializedName("pn") val pn: String? = null,
    @SerializedName("rn") val rn: String? = null,
    @SerializedName("albumlist") val albumList: List<KwAlbumListItem>? = null
)
