package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 视频详情响应模型
 */
data class VodDetailResponse(
    @SerializedName("code")
    val code: Int = 0,
    
    @SerializedName("msg")
    val msg: String = "",
    
    @SerializedName("info")
    val info: List<Vod> = emptyList()
)
