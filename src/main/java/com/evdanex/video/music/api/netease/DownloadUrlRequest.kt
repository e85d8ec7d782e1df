package com.evdanex.video.music.api.netease

/**
 * 下载地址请求
 */
data class DownloadUrlRequest(
    val id: Long,
    val br: Int = 999000  // 默认品质参数
)
