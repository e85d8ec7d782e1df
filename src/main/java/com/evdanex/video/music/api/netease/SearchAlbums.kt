/*
 * Searches albums for a keyword, first through fetchLocalCloudsearch with type 10 and, only when
 * that returns null, through a paged SearchRequest run by executeWithRetry. Whichever response
 * arrives is then checked the same way: a non-200 code or any thrown exception gives an empty
 * result with total 0 and hasMore false. Otherwise, valid album entries become Album models.
 */
package com.evdanex.video.music.api.netease

import android.util.Log
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.AlbumSearchResult

/**
 * 使用 cloudsearch 搜索专辑。
 *
 * - type=10 表示搜索专辑
 * - 解析 `result.albums` 和 `result.albumCount`。
 */
internal suspend fun NeteaseSearchHandler.searchAlbums(keyword: String, page: Int, pageSize: Int): AlbumSearchResult {
        return try {
            Log.d("NeteaseSearchHandler", "searchAlbums: keyword=$keyword, page=$page, pageSize=$pageSize")

            // 优先通过本地直连获取结果
            val response: NeteaseSearchAlbumResponse = fetchLocalCloudsearch(10, keyword, page, pageSize, NeteaseSearchAlbumResponse::class.java)
                ?: run {
                    // Pages are 1-based: page 3 with pageSize 20 gives offset 40, and page 1 gives
                    // 0.
                    val offset = (page - 1) * pageSize
                    val request = SearchRequest(
                        keywords = keyword,
                        limit = pageSize,
                        offset = offset,
                        type = "10"
                    )
                    executeWithRetry { service ->
                        service.searchAlbums(request, System.currentTimeMillis())
                    }
                }
            // This check covers both the local and the remote response.
            if (response.code != 200) {
                Log.w("NeteaseSearchHandler", "搜索专辑失败，错误码: ${response.code}")
                AlbumSearchResult(emptyList(), 0, false)
            } else {
                val albumDtoList = response.result?.albums.orEmpty()
                // Entries with id 0 or an empty name are dropped, so the list can be shorter than
                // the page the server sent.
                val albums = albumDtoList.mapNotNull { album ->
                    if (album.id == 0L || album.name.isEmpty()) return@mapNotNull null
                    Album(
                        albumId = album.id.toString(),
                        albumName = album.name,
                        albumTime = formatPublishTime(album.publishTime),
                        albumDescribe = album.description ?: "",
                        albumArtist = album.artist?.name ?: "",
                        albumArtistId = album.artist?.id?.toString() ?: "",
                        albumImg = album.picUrl ?: ""
                    )
                }
                // A missing result or albumCount reports a total of 0.
                val totalCount = response.result?.albumCount ?: 0
                // hasMore counts only the kept albums. If pageSize is 20 and 2 of 20 entries were
                // dropped, 18 remain, so this gives false whatever albumCount says.
                AlbumSearchResult(albums, totalCount, albums.size >= pageSize)
            }
        } catch (e: Exception) {
            Log.e("NeteaseSearchHandler", "搜索专辑异常", e)
            AlbumSearchResult(emptyList(), 0, false)
        }
}
