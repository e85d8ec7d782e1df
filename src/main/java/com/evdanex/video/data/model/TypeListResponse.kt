/*
 * Gson envelope with a status code, message and optional category list.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

data class TypeListResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String = "",
    @SerializedName("info") val info: TypeListInfo? = null
)
