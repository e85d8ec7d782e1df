/*
 * Requests playlist details, passing the current time in milliseconds alongside the request map.
 */
package com.evdanex.video.music.api.netease

suspend fun NeteaseApiService.fetchPlaylistDetail(request: Map<String, Long>): NeteasePlaylistDetailResponse {
    return getPlaylistDetail(request, System.currentTimeMillis())
}
