package com.evdanex.video.music.utils

/**
 * 音乐信息数据类
 */
data class Music(
    val musicName: String,
    val artists: String,
    val album: String
)
