/*
 * Artist id and name nested in album details, defaulting to 0 and empty.
 */
package com.evdanex.video.music.api.netease

data class NeteaseAlbumInfoArtist(
    val id: Long = 0,
    val name: String = ""
)
