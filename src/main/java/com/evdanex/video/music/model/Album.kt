/*
 * Album metadata; optional text fields default to empty strings and the track list to empty.
 */
package com.evdanex.video.music.model

data class Album(
    val albumId: String,
    val albumName: String,
    val albumTime: String = "",
    val albumDescribe: String = "",
    val albumArtist: String = "",
    val albumArtistId: String = "",
    val albumImg: String = "",
    val musics: List<Music> = emptyList()
)
