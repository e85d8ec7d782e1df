/*
 * Calls searchArtists with the request and the current time in milliseconds.
 */
package com.evdanex.video.music.api.netease

internal suspend fun NeteaseApiService.searchArtistsApi(request: SearchRequest): NeteaseSearchArtistResponse {
    val timestamp = System.currentTimeMillis()
    return this.searchArtists(request, timestamp)
}
