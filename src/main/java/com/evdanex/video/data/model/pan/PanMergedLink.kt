package com.evdanex.video.data.model.pan

/**
 * 合并后的网盘链接
 */
data class PanMergedLink(
    val url: String = "",          // 链接地址
    val password: String = "",     // 提取码
    val note: String = "",         // 备注说明
    val datetime: String = "",     // 时间
    val source: String = "",       // 来源
    val images: List<String> = emptyList()  // 图片列表
)
