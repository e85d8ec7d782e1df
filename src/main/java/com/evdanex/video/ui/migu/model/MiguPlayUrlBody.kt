/*
 * Gson model of a play-URL reply's body; every field is nullable, so a missing key stays null.
 */
package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

data class MiguPlayUrlBody(
    @SerializedName("urlInfo") val urlInfo: MiguUrlInfo? = null,
    @SerializedName("playUrl") val playUrl: String? = null,
    @SerializedName("content") val content: MiguPlayUrlContent? = null
)
