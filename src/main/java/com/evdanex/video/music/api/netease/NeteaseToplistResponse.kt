package com.evdanex.video.music.api.netease

/**
 * toplist 接口响应（只读状态码）
 */
data class NeteaseToplistResponse(
    val code: Int = 0
)
