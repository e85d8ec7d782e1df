/*
 * Wraps the album request map in a deferred service call that adds the current millisecond time
 * each time it runs.
 */
package com.evdanex.video.music.api.netease

internal fun artistAlbumsRequest(
    request: Map<String, Any>
): suspend (NeteaseApiService) -> NeteaseArtistAlbumsResponse =
    { service ->
        service.getArtistAlbums(request, System.currentTimeMillis())
    }
