package com.evdanex.video.music.api.netease

// ==================== 歌手详情响应 ====================

data class NeteaseArtistDetailResponse(
    val code: Int = 0,
    val data: NeteaseArtistDetailData? = null
)
