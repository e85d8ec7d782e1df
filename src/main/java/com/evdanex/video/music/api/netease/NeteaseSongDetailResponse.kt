package com.evdanex.video.music.api.netease

/**
 * 歌曲详情响应
 */
data class NeteaseSongDetailResponse(
    val code: Int = 0,
    val songs: List<NeteaseSong>? = null,
    val privileges: List<NeteasePrivilege>? = null
)
