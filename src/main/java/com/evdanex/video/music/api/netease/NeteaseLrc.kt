package com.evdanex.video.music.api.netease

/** 歌词条目 {version, lyric} */
data class NeteaseLrc(
    val version: Int = 0,
    val lyric: String? = null
)
