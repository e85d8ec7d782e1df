/*
 * Gson model for one artist in a search result; keys missing from the JSON keep these defaults,
 * because defaults on all parameters give a no-argument constructor.
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

data class NeteaseSearchArtistItem(
    val id: Long = 0,
    val name: String = "",
    @SerializedName("picUrl")
    val picUrl: String? = null,
    @SerializedName("img1v1Url")
    val img1v1Url: String? = null,
    @SerializedName("albumSize")
    val albumSize: Int = 0,
    @SerializedName("alias")
    val alias: List<String>? = null
)
