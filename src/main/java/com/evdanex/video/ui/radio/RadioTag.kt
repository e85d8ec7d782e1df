package com.evdanex.video.ui.radio

// 标签数据
data class RadioTag(
    val name: String,
    val stationcount: Int
)
