/*
 * Builds the Retrofit client for the pan search API once, on first access. It uses an OkHttp
 * client with 30-second connect, read and write timeouts and no cookie jar or logging, plus a Gson
 * converter, and creates the service from PanSearchApiService.BASE_URL.
 */
package com.evdanex.video.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网盘搜索 API 的 Retrofit 客户端（与视频站 API 分开，无 Cookie）
 */
object PanRetrofitClient {
    private const val TIMEOUT = 30L

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(PanSearchApiService.BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: PanSearchApiService = retrofit.create(PanSearchApiService::class.java)
}
