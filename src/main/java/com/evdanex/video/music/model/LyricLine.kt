package com.evdanex.video.music.model

/**
 * 歌词行模型
 */
data class LyricLine(
    val timeMs: Long,
    val text: String
)
