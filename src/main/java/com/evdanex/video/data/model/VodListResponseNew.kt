package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * provide/vod 的响应（videolist、list 与 detail 共用）；classList 为分类表
 */
data class VodListResponseNew(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String = "",
    @SerializedName("list") val list: List<VodListItem> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("pagecount") val pageCount: Int = 1,
    @SerializedName("limit") val limit: Int = 20,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("class") val classList: List<VodTypeClass> = emptyList()
)
