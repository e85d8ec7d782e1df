/*
 * Runs one paged artist search. It asks the handler for a locally stored cloudsearch response of
 * type 100 first, and only when that returns null builds a SearchRequest and calls the API through
 * the handler's retry wrapper. Valid entries are mapped into Artist models and returned with a
 * total count and a has-more flag. A non-200 code or any exception yields an empty result instead
 * of propagating.
 */
package com.evdanex.video.music.api.netease

import android.util.Log
import com.evdanex.video.music.model.Artist
import com.evdanex.video.music.model.ArtistSearchResult

/**
 * 搜索歌手操作
 *
 * 处理网易云音乐歌手搜索的业务流程。
 */
class NeteaseArtistSearch(
    private val keyword: String,
    private val page: Int,
    private val pageSize: Int,
    private val handler: NeteaseSearchHandler
) {
    /**
     * 执行歌手搜索（type=100）
     */
    suspend fun run(): ArtistSearchResult {
        return try {
            Log.d(TAG, "searchArtists: keyword=$keyword, page=$page, pageSize=$pageSize")

            val cachedResponse = handler.fetchLocalCloudsearch(100, keyword, page, pageSize, NeteaseSearchArtistResponse::class.java)
            // 本地没有结果时再走网络请求（带重试）
            val response = cachedResponse ?: run {
                val request = SearchRequest(
                    keywords = keyword,
                    limit = pageSize,
                    offset = (page - 1) * pageSize,
                    type = "100"
                )
                handler.executeWithRetry { api -> api.searchArtistsApi(request) }
            }

            if (response.code != 200) {
                Log.w(TAG, "搜索歌手失败，错误码: ${response.code}")
                return ArtistSearchResult(emptyList(), 0, false)
            }

            val result = response.result
            // Entries with id 0 or an empty name are dropped before mapping.
            val artists = result?.artists?.mapNotNull { item ->
                if (item.id == 0L || item.name.isEmpty()) {
                    null
                } else {
                    Artist(
                        id = item.id.toString(),
                        name = item.name,
                        alias = item.alias?.joinToString(",")?.takeIf { it.isNotEmpty() } ?: "",
                        photo = item.picUrl ?: item.img1v1Url ?: "",
                        describe = "",
                        albumCount = item.albumSize
                    )
                }
            } ?: emptyList()

            val artistCount = if (result?.artistCount != null) result.artistCount else 0
            // Counts only kept entries: 20 returned with one dropped gives 19, so hasMore is false
            // when pageSize is 20.
            val hasMore = artists.size >= pageSize

            ArtistSearchResult(artists, artistCount, hasMore)
        } catch (e: Exception) {
            Log.e(TAG, "搜索歌手异常", e)
            ArtistSearchResult(emptyList(), 0, false)
        }
    }

    private companion object {
        const val TAG = "NeteaseSearchHandler"
    }
}
