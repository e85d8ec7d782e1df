package com.evdanex.video.data.model.pan

/**
 * 网盘链接
 */
data class PanLink(
    val type: String = "",         // 网盘类型
    val url: String = "",          // 链接地址
    val password: String = "",     // 提取码
    val note: String = "",         // 备注说明
    val datetime: String = "",     // 时间
    val source: String = ""        // 来源
)
