/*
 * Wraps a general search reply: a status code and a nullable SearchResult.
 */
package com.evdanex.video.music.api.netease

data class NeteaseSearchResponse(
    val code: Int = 0,
    val result: SearchResult? = null
)
