/*
 * One page of song search results; defaults give an empty first page of 30.
 */
package com.evdanex.video.music.api.kw

data class MusicSearchResult(
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 30,
    val songs: List<MusicSong> = emptyList()
)
