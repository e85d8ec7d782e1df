package com.evdanex.video.music.model

/**
 * 音乐搜索结果
 */
data class MusicSearchResult(
    val musics: List<Music>,
    val total: Int,
    val hasMore: Boolean
)
