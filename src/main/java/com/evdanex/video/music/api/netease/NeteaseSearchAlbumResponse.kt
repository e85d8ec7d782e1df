/*
 * Response envelope with a status code and a result that may be null.
 */
package com.evdanex.video.music.api.netease

data class NeteaseSearchAlbumResponse(
    val code: Int = 0,
    val result: NeteaseSearchAlbumResult? = null
)
