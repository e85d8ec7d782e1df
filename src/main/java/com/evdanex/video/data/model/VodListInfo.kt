package com.evdanex.video.data.model

/**
 * 一页视频列表（VodRepository 的返回值）：offset/limit 为请求的分页，rows 为本页影片
 */
data class VodListInfo(
    val offset: Int = 0,
    val limit: Int = 20,
    val total: Int = 0,
    val rows: List<Vod> = emptyList()
)
