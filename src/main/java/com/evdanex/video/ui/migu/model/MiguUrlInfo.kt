/*
 * Gson model of URL details: the address, an integer rateType and the encry string.
 */
package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

data class MiguUrlInfo(
    @SerializedName("url") val url: String? = null,
    @SerializedName("rateType") val rateType: Int? = null,
    @SerializedName("encry") val encry: String? = null
)
