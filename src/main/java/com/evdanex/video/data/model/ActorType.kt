package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 演员分类
 */
data class ActorType(
    @SerializedName("type_id") val typeId: Int = 0,
    @SerializedName("type_pid") val typePid: Int = 0,
    @SerializedName("type_name") val typeName: String = ""
)
