package com.evdanex.video.music.api.netease

/**
 * cloudsearch 单曲搜索的 result 部分
 */
data class SearchResult(
    val songCount: Int = 0,
    val songs: List<NeteaseSong>? = null
)
