package com.evdanex.video.music.api.netease

suspend fun NeteaseApiService.fetchAlbum(request: Map<String, Any>): NeteaseAlbumInfoResponse {
    // Each call passes the current time in milliseconds with the request.
    return getAlbum(request, System.currentTimeMillis())
}
