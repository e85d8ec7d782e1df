/*
 * Artist id and name in album search results, defaulting to 0 and empty string.
 */
package com.evdanex.video.music.api.netease

data class NeteaseSearchAlbumArtist(
    val id: Long = 0L,
    val name: String = ""
)
