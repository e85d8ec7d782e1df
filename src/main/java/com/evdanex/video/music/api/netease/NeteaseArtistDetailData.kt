/*
 * Wraps the artist object nested under data in the artist/detail reply.
 */
package com.evdanex.video.music.api.netease

data class NeteaseArtistDetailData(
    val artist: NeteaseArtistInfo? = null
)
