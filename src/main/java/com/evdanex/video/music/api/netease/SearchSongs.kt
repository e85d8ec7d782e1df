/*
 * Runs a single-song search of type "1". It tries fetchLocalSearch first and returns that parsed
 * result directly when it is non-null. Otherwise it builds a paged SearchRequest and runs it
 * through executeWithRetry. Both paths end in parseSearchResponse with the same pageSize. A
 * non-200 remote code or any exception yields an empty MusicSearchResult.
 */
package com.evdanex.video.music.api.netease

import android.util.Log
import com.evdanex.video.music.model.MusicSearchResult

internal suspend fun NeteaseSearchHandler.search(keyword: String, page: Int, pageSize: Int): MusicSearchResult {
        return try {
            Log.d("NeteaseSearchHandler", "search: 开始搜索, keyword=$keyword, page=$page, pageSize=$pageSize")

            // 优先尝试使用本地直连查询（type=1对应单曲搜索）
            val localResponse = fetchLocalSearch(keyword, page, pageSize, "1")
            // A non-null local response goes straight to parsing, without the response-code check
            // that the remote path applies.
            if (localResponse != null) {
                val songCount = localResponse.result?.songCount
                val songs = localResponse.result?.songs
                Log.d("NeteaseSearchHandler", "search: 本地直连成功, songCount=$songCount, songs.size=${songs?.size}")
                return parseSearchResponse(localResponse, pageSize)
            }

            // Page is 1-based: page 1 gives offset 0, and page 2 with pageSize 30 gives 30.
            val offset = (page - 1) * pageSize

            val request = SearchRequest(
                keywords = keyword,
                limit = pageSize,
                offset = offset,
                type = "1"
            )
            Log.d("NeteaseSearchHandler", "search: 请求参数=$request")

            // searchResponseRequest(request) builds the call that executeWithRetry runs.
            val response: NeteaseSearchResponse = executeWithRetry(searchResponseRequest(request))
            val responseCode = response.code
            val songCount = response.result?.songCount
            val songsSize = response.result?.songs?.size
            Log.d("NeteaseSearchHandler", "search: 响应code=$responseCode, songCount=$songCount, songs.size=${songsSize}")

            if (response.code != 200) {
                Log.w("NeteaseSearchHandler", "搜索失败，错误码: ${response.code}")
                MusicSearchResult(musics = emptyList(), total = 0, hasMore = false)
            } else {
                parseSearchResponse(response, pageSize)
            }
        } catch (e: Exception) {
            // Exceptions from the local fetch land here too, so they do not fall through to the
            // remote path.
            Log.e("NeteaseSearchHandler", "搜索异常", e)
            MusicSearchResult(musics = emptyList(), total = 0, hasMore = false)
        }
}
