package com.evdanex.video.music.api.netease

/** 专辑详情响应（/album）—— 包含专辑信息和歌曲列表 */
data class NeteaseAlbumInfoResponse(
    val code: Int = 0,
    val album: NeteaseAlbumInfo? = null,
    val songs: List<NeteaseSong>? = null
)
