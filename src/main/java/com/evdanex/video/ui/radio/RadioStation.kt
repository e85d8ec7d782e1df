package com.evdanex.video.ui.radio

import com.google.gson.annotations.SerializedName

/**
 * 电台（目录接口返回的一条电台记录，也原样存入收藏/历史）
 * Every field has a default, so Gson builds it through the no-argument constructor and a field
 * missing from the JSON keeps its default instead of becoming null.
 */
data class RadioStation(
    val stationuuid: String = "",
    val name: String = "",
    /** 服务端解析后的可直接播放的流地址 */
    @SerializedName("url_resolved")
    val resolvedUrl: String = "",
    val favicon: String? = null,
    val country: String? = null,
    val countrycode: String? = null,
    val language: String? = null,
    val tags: String? = null,
    val codec: String? = null,
    val bitrate: Int = 0
)
