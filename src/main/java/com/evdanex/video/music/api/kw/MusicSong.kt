/*
 * One song from a search, keyed by musicRid, with album and artist details and its MusicBrType
 * quality levels.
 */
package com.evdanex.video.music.api.kw

import com.evdanex.video.music.model.MusicBrType

/**
 * Optional fields default to empty strings, null pictures, zero duration and no qualities.
 */
data class MusicSong(
    val musicRid: String,
    val name: String,
    val artist: String,
    val album: String,
    val albumId: String = "",
    val albumPic: String? = null,
    val artistId: String = "",
    val artistPicUrl: String? = null,
    val duration: Int = 0,
    val availableQualities: List<MusicBrType> = emptyList()
)
