package com.evdanex.video.music.api.netease

/**
 * 获取下载链接响应包装类
 * 
 * 该数据类用于包装获取下载链接的 API 响应
 * 
 * @property code 状态码
 * @property data 下载链接数据对象
 */
data class NeteaseDownloadUrlResponse(
    val code: Int = 0,  // 状态码
    val data: NeteaseDownloadUrlData? = null  // 下载链接数据对象
)
