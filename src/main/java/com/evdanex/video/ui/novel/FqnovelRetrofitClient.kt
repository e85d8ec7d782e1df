/*
 * Keeps one lazily built Retrofit FqnovelApi service over a shared OkHttpClient, tied to a base
 * URL that can change. setBaseUrl normalises the URL and drops the cached service. The api getter
 * then builds a new one under the object's lock on its next read, so a URL change applies from the
 * first call after it.
 */
package com.evdanex.video.ui.novel

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The reader API client. Its base URL is NovelStore's base_url setting, handed over by
 * YangshiActivity; a new URL rebuilds the service on its next use.
 */
object FqnovelRetrofitClient {

    private const val DEFAULT_BASE_URL = "https://reader.example/"

    @Volatile
    private var baseUrl: String = DEFAULT_BASE_URL

    @Volatile
    private var service: FqnovelApi? = null

    internal val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Retrofit needs a trailing slash for the relative paths of FqnovelApi. */
    fun setBaseUrl(url: String) {
        // Adds the slash only when it is missing, so a URL and the same URL with a trailing slash
        // normalise to the same value.
        val normalized = url.trim().let { if (it.endsWith("/")) it else "$it/" }
        // Returns early only when the URL is unchanged and a service already exists; otherwise the
        // cache is cleared and api rebuilds.
        if (normalized == baseUrl && service != null) return
        synchronized(this) {
            baseUrl = normalized
            service = null
        }
    }

    fun currentBaseUrl(): String = baseUrl

    val api: FqnovelApi
        get() = service ?: synchronized(this) {
            // The second null check inside the lock keeps two threads that both read null from
            // building two services.
            service ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(FqnovelApi::class.java)
                .also { service = it }
        }
}
