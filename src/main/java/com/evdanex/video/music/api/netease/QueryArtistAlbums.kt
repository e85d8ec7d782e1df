/*
 * Collects all of an artist's albums, returning the handler's local result when it is not null and
 * otherwise paging through the remote service in blocks of 50. Paging follows the response's more
 * flag and stops on a non-200 code or the page cap.
 */
package com.evdanex.video.music.api.netease

import android.util.Log

import com.evdanex.video.music.model.Album

import kotlin.collections.emptyList

internal suspend fun queryArtistAlbums(artistId: String, handler: NeteaseSearchHandler): List<Album> {
    return try {
        Log.d("NeteaseSearchHandler", "queryArtistAlbums: artistId=$artistId")

        handler.fetchLocalArtistAlbums(artistId)?.let { return it }

        val albums = mutableListOf<Album>()
        var page = 0
        val limit = 50
        var hasMore = true

        while (hasMore) {
            val request = mapOf(
                "id" to artistId.toLong(),
                "limit" to limit,
                "offset" to page * limit
            )
            val response = handler.executeWithRetry(artistAlbumsRequest(request))

            // A failed page ends paging but keeps the albums already gathered.
            if (response.code != 200) break

            val pageAlbums = response.hotAlbums?.mapNotNull { hotAlbum ->
                handler.convertHotAlbumItem(hotAlbum)
            } ?: emptyList()

            albums.addAll(pageAlbums)
            hasMore = response.more
            page++
            if (page > 50) break
        }

        Log.d("NeteaseSearchHandler", "queryArtistAlbums: 共获取 ${albums.size} 张专辑")
        albums
    } catch (e: Exception) {
        // Any exception, including a non-numeric id, discards gathered pages and returns an empty
        // list.
        Log.e("NeteaseSearchHandler", "查询歌手专辑异常", e)
        emptyList()
    }
}
