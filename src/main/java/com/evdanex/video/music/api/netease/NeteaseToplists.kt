/*
 * Requests the toplists with an empty parameter map and the current time in milliseconds.
 */
package com.evdanex.video.music.api.netease

suspend fun NeteaseApiService.fetchToplists(): NeteaseToplistResponse {
    return getToplists(emptyMap(), System.currentTimeMillis())
}
