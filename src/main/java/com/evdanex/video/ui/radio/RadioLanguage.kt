package com.evdanex.video.ui.radio

// 语言数据
data class RadioLanguage(
    val name: String,
    val iso_639: String,
    val stationcount: Int
)
