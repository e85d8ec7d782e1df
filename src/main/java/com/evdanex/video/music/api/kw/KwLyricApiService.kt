/*
 * Declares one lyric request: a GET of newlyric.lrc with the music id as query and the shared user
 * agent, returning the raw body.
 */
package com.evdanex.video.music.api.kw

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * 酷我歌词直连接口（KwRetrofitClient.lyricDirectApiService，无转换器，只返回原始响应体，调用方负责关闭）
 */
interface KwLyricApiService {

    @Headers("User-Agent: ${KwApiService.USER_AGENT}")
    @GET("newlyric.lrc")
    suspend fun getLyric(@Query("id") musicId: String): ResponseBody
}
