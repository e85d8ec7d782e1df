package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * 搜索接口响应
 *
 * @property total 总条数
 * @property pn 当前页
 * @property rn 每页数量
 * @property absList 歌曲列表
 */
data class KwSearchResponse(

    @SerializedName("TOTAL") val total: Int = 0,

    @SerializedName("PN") val pn: Int = 0,

    @SerializedName("RN") val rn: Int = 0,

    @SerializedName("abslist") val absList: List<KwAbsItem>? = null,

)
