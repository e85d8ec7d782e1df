package com.evdanex.video.music.api.netease

/** 网易云歌词响应 */
data class NeteaseLyricResponse(
    val code: Int = 0,
    val lrc: NeteaseLrc? = null,
    val klyric: NeteaseLrc? = null,
    val tlyric: NeteaseLrc? = null,
    val romalrc: NeteaseLrc? = null
)
