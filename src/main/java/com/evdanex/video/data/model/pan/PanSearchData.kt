package com.evdanex.video.data.model.pan

import com.google.gson.annotations.SerializedName

/**
 * 搜索数据
 */
data class PanSearchData(
    val total: Int = 0,            // 结果总数
    @SerializedName("merged_by_type")
    val mergedByType: Map<String, List<PanMergedLink>>? = null  // 按类型分组的链接
)
