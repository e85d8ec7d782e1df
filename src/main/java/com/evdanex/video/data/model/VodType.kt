package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 视频分类（type/get_all_list 的一行）；pid 为 0 表示顶级分类
 */
data class VodType(
    @SerializedName("type_id") val id: Int = 0,
    @SerializedName("type_name") val name: String = "",
    @SerializedName("type_pid") val pid: Int = 0
)
