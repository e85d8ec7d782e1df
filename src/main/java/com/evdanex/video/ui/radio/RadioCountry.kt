package com.evdanex.video.ui.radio

// 国家数据
data class RadioCountry(
    val name: String,
    val iso_3166_1: String,
    val stationcount: Int
)
