/*
 * Artist details; optional fields default to empty strings, a zero album count or an empty list.
 */
package com.evdanex.video.music.model

data class Artist(
    val id: String,
    val name: String,
    val alias: String = "",
    val photo: String = "",
    val describe: String = "",
    val albumCount: Int = 0,
    val albums: List<Album> = emptyList()
)
