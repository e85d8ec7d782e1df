/*
 * Wraps an artist search reply: a status code and a nullable result.
 */
package com.evdanex.video.music.api.netease

data class NeteaseSearchArtistResponse(
    val code: Int = 0,
    val result: NeteaseSearchArtistResult? = null
)
