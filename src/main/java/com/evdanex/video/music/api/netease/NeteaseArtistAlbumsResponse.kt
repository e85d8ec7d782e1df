/*
 * Models the artist/album reply: a status code, a more flag, the artist, and the albums read from
 * "hotAlbums".
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

data class NeteaseArtistAlbumsResponse(
    val code: Int = 0,
    val more: Boolean = false,
    val artist: NeteaseArtistAlbumsArtist? = null,
    @SerializedName("hotAlbums") val hotAlbums: List<NeteaseHotAlbumItem>? = null
)
