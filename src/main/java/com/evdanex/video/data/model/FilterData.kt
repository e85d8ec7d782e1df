package com.evdanex.video.data.model

/**
 * 某一分类可选的年份与地区
 */
data class FilterData(
    val years: List<String> = emptyList(),
    val areas: List<String> = emptyList()
)
