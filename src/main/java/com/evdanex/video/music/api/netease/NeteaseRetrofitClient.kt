/*
 * Builds a Retrofit NeteaseApiService over one shared OkHttpClient and rotates among base URLs
 * taken from settings, or from a built-in list when settings hold none. The OkHttp client is built
 * once per instance. The Retrofit and service objects are cached until switchToNextUrl,
 * getApiServiceWithIndex, setApiUrls or resetUrlIndex clears them. The next getApiService call
 * then rebuilds them against getCurrentBaseUrl. The index and cache fields are plain vars; only
 * getInstance takes a lock.
 */
package com.evdanex.video.music.api.netease

import android.content.Context
import com.evdanex.video.music.settings.MusicSettingsManager
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NeteaseRetrofitClient private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val settingsManager = MusicSettingsManager.getInstance(appContext)
    private val gson = GsonBuilder().setLenient().create()
    /**
     * May be set past the list size by getApiServiceWithIndex; getCurrentBaseUrl takes it modulo
     * the size, so index 12 with 10 URLs picks entry 2.
     */
    private var currentUrlIndex: Int = 0
    private var currentApiService: NeteaseApiService? = null
    private var currentRetrofit: Retrofit? = null

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE // 禁用日志
    }

    /**
     * Overwrites Content-Type on every request, including ones with no body.
     */
    private val contentTypeInterceptor = okhttp3.Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("Content-Type", "application/json")
            .build()
        chain.proceed(request)
    }

    // 每个请求使用不同的随机 Cookie
    private val randomCookieInterceptor = okhttp3.Interceptor { chain ->
        // 生成随机 Cookie
        val randomMusicA = java.util.UUID.randomUUID().toString().replace("-", "")
        val randomCsrf = java.util.UUID.randomUUID().toString().replace("-", "")
        // Each network request gets two fresh 32-character hex values (UUIDs with dashes removed)
        // and replaces any Cookie header. With NO_COOKIES, Set-Cookie from responses is never
        // stored, so requests carry only these values.
        val cookie = "MUSIC_A=$randomMusicA; __csrf=$randomCsrf; os=pc; appver=8.10.0"
        
        val request = chain.request().newBuilder()
            .header("Cookie", cookie)
            .build()
        chain.proceed(request)
    }

    // 不保存也不发送任何 Cookie
    private val cookieJar = CookieJar.NO_COOKIES

    /**
     * As a network interceptor it runs for every request sent on the wire, including redirects.
     */
    private val cacheControlInterceptor = okhttp3.Interceptor { chain ->
        val original = chain.request()
        val request = original.newBuilder()
            .header("Cache-Control", "no-cache, no-store, must-revalidate")
            .header("Pragma", "no-cache")
            .build()
        chain.proceed(request)
    }

    /**
     * Application interceptors run once per call, and network interceptors run once per network
     * request. With retries off, a connection failure surfaces at once. The 8-second call timeout
     * caps the whole call, below the sum of the connect, read and write limits.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        // 强制使用 HTTP/1.1
        .protocols(listOf(Protocol.HTTP_1_1))
        .addInterceptor(contentTypeInterceptor)
        .addInterceptor(loggingInterceptor)
        .addNetworkInterceptor(cacheControlInterceptor)
        .addNetworkInterceptor(randomCookieInterceptor)
        .cookieJar(cookieJar) // 禁用 Cookie 管理
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .callTimeout(CALL_TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    fun getHttpClient(): OkHttpClient = okHttpClient

    fun getApiService(): NeteaseApiService {
        if (currentApiService == null) {
            currentApiService = createRetrofit().create(NeteaseApiService::class.java)
        }
        return currentApiService!!
    }

    /**
     * Drops the cached service so the next lookup builds one for the given index.
     */
    fun getApiServiceWithIndex(index: Int): NeteaseApiService {
        currentUrlIndex = index
        currentApiService = null
        currentRetrofit = null
        return getApiService()
    }

    /**
     * Wraps around, so with 10 URLs index 9 goes to 0. It returns false for an empty list or a
     * single-entry list. A saved string made only of separators yields an empty list.
     */
    fun switchToNextUrl(): Boolean {
        val urls = getApiUrls()
        if (urls.size <= 1) return false
        currentUrlIndex = (currentUrlIndex + 1) % urls.size
        currentApiService = null
        currentRetrofit = null
        return true
    }

    fun getCurrentBaseUrl(): String {
        val urls = getApiUrls()
        // With an empty list it falls back to DEFAULT_BASE_URL.
        return if (urls.isNotEmpty()) urls[currentUrlIndex % urls.size] else DEFAULT_BASE_URL
    }

    /**
     * Splits on ";", trims, drops blanks and adds a slash, so "x ; y/;" becomes ["x/", "y/"].
     */
    fun getApiUrls(): List<String> {
        val savedUrls = settingsManager.neteaseApiUrls
        return if (savedUrls.isNotEmpty()) {
            savedUrls.split(";").map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { ensureTrailingSlash(it) }
        } else {
            DEFAULT_API_URLS
        }
    }

    /**
     * Retrofit rejects a base URL that does not end in "/".
     */
    private fun ensureTrailingSlash(url: String): String {
        return if (url.endsWith("/")) url else "$url/"
    }

    fun setApiUrls(urls: List<String>) {
        // Stored untrimmed; getApiUrls cleans entries on every read.
        settingsManager.neteaseApiUrls = urls.joinToString(";")
        currentUrlIndex = 0
        currentApiService = null
        currentRetrofit = null
    }

    fun resetUrlIndex() {
        currentUrlIndex = 0
        currentApiService = null
        currentRetrofit = null
    }

    /**
     * The base URL is read once here, so later settings changes take effect only after the cache
     * is cleared.
     */
    private fun createRetrofit(): Retrofit {
        val baseUrl = getCurrentBaseUrl()
        currentRetrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return currentRetrofit!!
    }

    companion object {
        private const val DEFAULT_BASE_URL = "https://www.node-one.example/"
        private const val CONNECT_TIMEOUT = 4L
        private const val READ_TIMEOUT = 6L
        private const val CALL_TIMEOUT = 8L

        // 默认 API 地址列表（失败时按顺序切换）
        private val DEFAULT_API_URLS = listOf(
            "https://www.node-one.example/",
            "http://203.0.113.14:3005/",                        // 备用
            "https://node-two.example/",                        // 备用
            "https://node-three.example/music/",                // 备用
            "http://node-four.example:3000/",                   // 备用
            "https://node-five.example/",                       // 备用
            "https://node-six.example/",                        // 备用
            "https://node-seven.example/",                      // 备用
            "https://node-eight.example/",                      // 备用
            "http://node-nine.example:3000/"                    // 备用
        )

        @Volatile
        private var instance: NeteaseRetrofitClient? = null

        /**
         * Double-checked locking on the volatile field builds at most one instance and keeps only
         * the application context.
         */
        fun getInstance(context: Context): NeteaseRetrofitClient {
            return instance ?: synchronized(this) {
                instance ?: NeteaseRetrofitClient(context.applicationContext).also { instance = it }
            }
        }
    }
}
