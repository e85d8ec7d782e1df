/*
 * Turns a search request into a deferred service call that adds the current millisecond time when
 * it runs.
 */
package com.evdanex.video.music.api.netease

internal fun searchResponseRequest(
    request: SearchRequest
): suspend (NeteaseApiService) -> NeteaseSearchResponse =
    { service -> service.search(request, System.currentTimeMillis()) }
