package com.evdanex.video.music.api.netease

/**
 * 专辑简单信息
 */
data class NeteaseAlbum(
    val id: Long = 0,
    val name: String = "",
    val picUrl: String? = null
)
