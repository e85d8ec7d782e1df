/*
 * Declares the pan search endpoint: one suspend POST to api/search, resolved against BASE_URL,
 * whose JSON reply Gson turns into PanSearchResponse.
 */
package com.evdanex.video.data.api

import com.evdanex.video.data.model.pan.PanSearchResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 网盘资源搜索接口
 * The parameters go as one JSON body (kw, res, and cloud_types as a JSON array), so a list value
 * keeps its shape instead of being flattened into a query string.
 */
interface PanSearchApiService {
    companion object {
        const val BASE_URL = "https://pansearch.example/"
    }

    @POST("api/search")
    suspend fun search(@Body params: Map<String, @JvmSuppressWildcards Any>): PanSearchResponse
}
