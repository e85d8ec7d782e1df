package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 演员列表响应
 */
data class ActorListResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String = "",
    @SerializedName("list") val list: List<Actor> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("pagecount") val pageCount: Int = 1,
    @SerializedName("limit") val limit: Int = 20,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("class") val classList: List<ActorType> = emptyList()
)
