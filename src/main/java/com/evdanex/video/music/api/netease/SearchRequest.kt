package com.evdanex.video.music.api.netease

/**
 * cloudsearch 的 JSON 请求体；type: "1" 单曲，"10" 专辑，"100" 歌手
 */
data class SearchRequest(
    val keywords: String,
    val limit: Int,
    val offset: Int,
    val type: String
)
