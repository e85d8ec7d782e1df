package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * kw音乐 - 歌曲详情 API 响应数据类
 */
data class KwMusicDetailResponse(
    @SerializedName("code")
    val code: Int = 0,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("data")
    val data: KwMusicDetailData? = null
)
