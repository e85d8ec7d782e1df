package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * 歌手搜索接口响应
 *
 * @property total 总条数
 * @property pn 当前页
 * @property rn 每页数量
 * @property absList 歌手列表
 */
data class KwSearchArtistResponse(

    @SerializedName("TOTAL") val total: String? = null,

    @SerializedName("PN") val pn: String? = null,

    @SerializedName("RN") val rn: String? = null,

    @SerializedName("abslist") val absList: List<KwArtistAbsItem>? = null,

    )
