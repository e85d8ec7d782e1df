package com.evdanex.video.ui.radio

/**
 * 电台搜索参数
 */
data class RadioSearchParams(
    val name: String? = null,
    val country: String? = null,
    val countrycode: String? = null,
    val language: String? = null,
    val tag: String? = null,
    val codec: String? = null,
    val order: String? = "clickcount",
    val reverse: Boolean? = null,
    val offset: Int? = null,
    val limit: Int? = 50,
    val hidebroken: Boolean? = true,
)
