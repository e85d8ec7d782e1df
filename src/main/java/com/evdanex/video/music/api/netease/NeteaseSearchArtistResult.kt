/*
 * Carries the artist count and a nullable artist list from an artist search.
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

data class NeteaseSearchArtistResult(
    @SerializedName("artistCount")
    val artistCount: Int = 0,
    @SerializedName("artists")
    val artists: List<NeteaseSearchArtistItem>? = null
)
