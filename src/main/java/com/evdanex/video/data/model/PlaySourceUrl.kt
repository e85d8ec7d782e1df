package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 播放源中的一集
 */
data class PlaySourceUrl(
    @SerializedName("name") val name: String = "",
    @SerializedName("url") val url: String = ""
) : Serializable
