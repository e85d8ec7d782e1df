/*
 * Carries one category record parsed by Gson from snake_case JSON keys, with every field
 * defaulting to zero, empty or null.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

data class VodTypeClass(
    @SerializedName("type_id") val typeId: Int = 0,
    @SerializedName("type_pid") val typePid: Int = 0,
    @SerializedName("type_name") val typeName: String = "",
    @SerializedName("type_extend") val typeExtend: Map<String, String>? = null
)
