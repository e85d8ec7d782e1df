package com.evdanex.video.data.model.pan

/**
 * 网盘搜索请求参数
 */
data class PanSearchRequest(
    val kw: String,                           // 搜索关键词
    val res: String = "merge",                // 返回结果类型
    val cloudTypes: List<String>? = null,     // 网盘类型过滤
    val refresh: Boolean = false              // 强制刷新
)
