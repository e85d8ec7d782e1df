/*
 * Builds the single Retrofit client for the video site API on first access. Every request passes
 * through a BASIC logging interceptor and a cookie jar backed by the WebView cookie store. Replies
 * are parsed by a Gson instance that knows how to read TypeListInfo. apiService is created once
 * and shared by Kotlin and Java callers.
 */
package com.evdanex.video.data.api

import android.webkit.CookieManager
import com.evdanex.video.data.model.TypeListInfo
import com.evdanex.video.data.model.TypeListInfoDeserializer
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 视频站 API 的 Retrofit 客户端
 * Sign-in happens in a WebView, so the cookie jar reads and writes android.webkit.CookieManager:
 * the session cookies the login page set go out with every API call, and cookies the API sets are
 * seen by the WebView too.
 */
object RetrofitClient {
    private const val TIMEOUT = 30L

    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().also {
        it.level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * CookieManager keeps cookies per URL; getCookie gives "name=value; name=value" for the request
     * URL, which is parsed back into cookies of that host.
     */
    private val webViewCookieJar: CookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // If the WebView cookie store cannot be obtained, the response cookies are dropped
            // rather than failing the call; flush then writes the stored cookies to persistent
            // storage.
            val cookieManager = runCatching { CookieManager.getInstance() }.getOrNull() ?: return
            cookies.forEach { cookieManager.setCookie(url.toString(), it.toString()) }
            cookieManager.flush()
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val header = runCatching { CookieManager.getInstance().getCookie(url.toString()) }.getOrNull()
            if (header.isNullOrEmpty()) return emptyList()
            // Each "name=value" piece is trimmed and parsed as a cookie for the request URL.
            // Pieces that Cookie.parse rejects come back null and are skipped, so "a=1; b=2" gives
            // two cookies.
            return header.split(";").mapNotNull { Cookie.parse(url, it.trim()) }
        }
    }

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .cookieJar(webViewCookieJar)
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val gson = GsonBuilder()
        .registerTypeAdapter(TypeListInfo::class.java, TypeListInfoDeserializer())
        .create()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ApiService.BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    /**
     * Without this, the property getter would get the JVM name getApiService and clash with the
     * function below; renaming it to apiService lets both exist.
     */
    @get:JvmName("apiService")
    val apiService: ApiService = retrofit.create(ApiService::class.java)

    fun getApiService(): ApiService = apiService
}
