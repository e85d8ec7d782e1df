/*
 * Gives callers one Retrofit service per directory mirror, all sharing one OkHttp client, and
 * every call goes through withFailover. The only shared state is currentIndex. A call that
 * succeeds moves it to the mirror that answered, so the next call starts there. Because it is
 * volatile, a change made on one thread is seen by the next call on another.
 */
package com.evdanex.video.ui.radio

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 电台目录接口客户端
 * 目录服务有多个镜像主机，请求失败时按顺序切换到下一个镜像；成功的镜像记为当前镜像，后续请求先用它。
 */
object RadioApiClient {

    private const val TAG = "RadioApiClient"

    // 镜像地址列表（失败时按顺序切换）
    private val MIRRORS = listOf(
        "https://de1.radio-directory.example/",
        "https://nl1.radio-directory.example/",
        "https://at1.radio-directory.example/"
    )

    /**
     * A mirror that does not connect within 5 seconds, or stalls for 10 seconds while reading,
     * fails, and withFailover then moves on to the next one.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Built once, in the same order as MIRRORS, so one index picks both a mirror's address and its
     * service.
     */
    private val services = MIRRORS.map { baseUrl ->
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RadioApiService::class.java)
    }

    @Volatile
    private var currentIndex = 0

    /**
     * Runs [block] against the current mirror and, when it fails, against each following mirror in
     * turn (wrapping round), at most once each. The first mirror that answers becomes the current
     * one. When every mirror fails, the last error is thrown. Cancellation is never retried.
     */
    suspend fun <T> withFailover(block: suspend (RadioApiService) -> T): T {
        // currentIndex is read once, so this call keeps a fixed order even if another call moves
        // it meanwhile. With start 2 and three mirrors, the order is 2, 0, 1.
        val start = currentIndex
        var lastError: Exception? = null
        for (i in MIRRORS.indices) {
            val index = (start + i) % MIRRORS.size
            try {
                val result = block(services[index])
                currentIndex = index
                return result
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "mirror ${MIRRORS[index]} failed: ${e.message}")
                lastError = e
            }
        }
        // The fallback exception is reached only when the loop ran zero times, that is, with no
        // mirrors.
        throw lastError ?: IllegalStateException("no radio mirror")
    }
}
