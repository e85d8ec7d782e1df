/*
 * Builds one OkHttp client and several Retrofit instances, each tied to its own base host, and
 * exposes a service for each host. All instances reuse the same client, so they share logging,
 * timeouts, retry and the in-memory cookie store, with cookies kept apart by host. Most instances
 * decode JSON with Gson; the direct lyric and image instances have no converter.
 */
package com.evdanex.video.music.api.kw

import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object KwRetrofitClient {
    /**
     * The timeout is in seconds and applies to connect, read and write separately, so one call can
     * wait longer than 30 s in total.
     */
    private const val TIMEOUT = 30L

    /**
     * Logs the headers and full bodies of every request and response that goes through the shared
     * client.
     */
    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().also {
        it.level = HttpLoggingInterceptor.Level.BODY
    }

    /**
     * Keeps cookies in memory only, keyed by host name, and applies no expiry or path filtering.
     */
    private val cookieJar: CookieJar = object : CookieJar {
        private val cookieStore = mutableMapOf<String, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Replaces the host's earlier list, so a response that sets one cookie drops any
            // others stored for that host.
            cookieStore[url.host] = cookies
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            return cookieStore[url.host] ?: emptyList()
        }
    }

    /**
     * Limited to HTTP/1.1; OkHttp retries after some connection failures.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .addInterceptor(loggingInterceptor)
        .cookieJar(cookieJar)
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val searchRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://search.kuwo.cn/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val payRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://musicpay.kuwo.cn/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val mobiRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("https://mobi.kuwo.cn/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val lyricRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://newlyric.kuwo.cn/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val searchApiService: KwApiService = searchRetrofit.create(KwApiService::class.java)

    val payApiService: KwApiService = payRetrofit.create(KwApiService::class.java)

    val mobiApiService: KwApiService = mobiRetrofit.create(KwApiService::class.java)

    val lyricApiService: KwApiService = lyricRetrofit.create(KwApiService::class.java)

    /**
     * Uses the same host as lyricRetrofit but has no converter, so KwLyricApiService methods must
     * use Retrofit's built-in types such as ResponseBody.
     */
    private val lyricDirectRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://newlyric.kuwo.cn/")
        .client(okHttpClient)
        .build()

    val lyricDirectApiService: KwLyricApiService = lyricDirectRetrofit.create(KwLyricApiService::class.java)

    /**
     * Uses the same host as searchRetrofit, but over HTTPS.
     */
    private val artistRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("https://search.kuwo.cn/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val artistApiService: KwApiService = artistRetrofit.create(KwApiService::class.java)

    /**
     * Has no converter, so calls through imageApiService must return built-in types.
     */
    private val imageRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://artistpicserver.kuwo.cn/")
        .client(okHttpClient)
        .build()

    val imageApiService: KwApiService = imageRetrofit.create(KwApiService::class.java)
}
