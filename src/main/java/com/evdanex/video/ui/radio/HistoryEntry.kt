package com.evdanex.video.ui.radio

/**
 * 一条收听历史：电台与收听时间（毫秒时间戳）
 */
data class HistoryEntry(
    val station: RadioStation,
    val timestamp: Long
)
