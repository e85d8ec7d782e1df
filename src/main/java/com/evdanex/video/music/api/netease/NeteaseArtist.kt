/*
 * Holds an artist's id and name, which default to 0 and empty.
 */
package com.evdanex.video.music.api.netease

data class NeteaseArtist(
    val id: Long = 0,
    val name: String = ""
)
