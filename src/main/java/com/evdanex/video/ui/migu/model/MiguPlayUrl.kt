/*
 * Gson model of a play URL with its rateType and ddCalcu; all fields default to null.
 */
package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

data class MiguPlayUrl(
    /** Play URL */
    @SerializedName("url")
    val url: String? = null,
    /** Rate type */
    @SerializedName("rateType")
    val rateType: Int? = null,
    /** DD calcu */
    @SerializedName("ddCalcu")
    val ddCalcu: String? = null
)
