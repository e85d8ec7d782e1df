/*
 * Gson envelope for a pan search reply, holding a status code, a message and optional data.
 */
package com.evdanex.video.data.model.pan

import com.google.gson.annotations.SerializedName

data class PanSearchResponse(
    val code: Int = 0,
    val message: String = "",
    @SerializedName("data") val data: PanSearchData? = null
)
