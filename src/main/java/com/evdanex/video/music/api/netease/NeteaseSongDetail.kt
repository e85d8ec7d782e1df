/*
 * Requests song details with the given map and the current time in milliseconds.
 */
package com.evdanex.video.music.api.netease

suspend fun NeteaseApiService.fetchSongDetail(request: Map<String, Any>): NeteaseSongDetailResponse {
    return getSongDetail(request, System.currentTimeMillis())
}
