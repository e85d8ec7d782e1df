/*
 * Builds OkHttp clients restricted to HTTP/1.1 that use a TLS context backed by the platform's
 * default X509 trust manager. The trust manager and SSL context are created once, when the object
 * is first used, and shared by every builder it returns.
 */
package com.evdanex.video.utils

import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.Protocol

object UnsafeOkHttpClient {
    private val trustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            // A null keystore makes the factory fall back to the system's default trust anchors.
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }
    
    private val sslContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(trustManager), SecureRandom())
    }
    
    /**
     * Returns the builder unbuilt so callers can add settings before building; create is the
     * shortcut that builds it unchanged.
     */
    fun createBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .sslSocketFactory(sslContext.socketFactory, trustManager)
    }
    
    fun create(): OkHttpClient {
        return createBuilder().build()
    }
}
