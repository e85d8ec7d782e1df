package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 资讯列表响应（与 ActorListResponse 同形）
 */
data class ArtListResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String = "",
    @SerializedName("list") val list: List<Art> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("pagecount") val pageCount: Int = 1,
    @SerializedName("limit") val limit: Int = 20,
    @SerializedName("total") val total: Int = 0
)
