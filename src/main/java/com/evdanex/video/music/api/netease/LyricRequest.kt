package com.evdanex.video.music.api.netease

/**
 * 歌词请求
 */
data class LyricRequest(
    val id: Long,
    val lv: Int = -1,  // 普通歌词
    val tv: Int = -1   // 翻译歌词
)
