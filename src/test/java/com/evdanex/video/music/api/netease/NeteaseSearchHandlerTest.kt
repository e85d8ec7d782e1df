package com.evdanex.video.music.api.netease

import android.widget.EditText
import com.evdanex.video.R
import com.evdanex.video.ui.music.MusicSettingsActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 设置页填写的网易云 API 地址列表生效，第一个地址连不上时切到下一个。
 */
@RunWith(RobolectricTestRunner::class)
class NeteaseSearchHandlerTest {

    private lateinit var server: HttpServer
    private val lyricRequests = AtomicInteger()

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/lyric") { exchange ->
            lyricRequests.incrementAndGet()
            val body = """{"code":200,"lrc":{"version":1,"lyric":"[00:01.00]第一句\n[00:02.00]第二句"}}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    @Test
    fun settingsHostListIsUsedAndADeadHostFailsOverToTheNext() = runBlocking {
        val deadPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val urls = "http://127.0.0.1:$deadPort;http://127.0.0.1:${server.address.port}"

        val activity = Robolectric.buildActivity(MusicSettingsActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.et_netease_api_urls)
        field.requestFocus()
        field.setText(urls)
        field.clearFocus()
        field.onFocusChangeListener.onFocusChange(field, false)

        val context = RuntimeEnvironment.getApplication()
        val client = NeteaseRetrofitClient.getInstance(context)
        client.resetUrlIndex()
        assertEquals(
            listOf("http://127.0.0.1:$deadPort/", "http://127.0.0.1:${server.address.port}/"),
            client.getApiUrls()
        )

        val lyric = NeteaseSearchHandler.getInstance(context).getLyric("1")
        assertEquals("[00:01.00]第一句\n[00:02.00]第二句", lyric)
        assertEquals("http://127.0.0.1:${server.address.port}/", client.getCurrentBaseUrl())

        // 之后的请求直接走已切换到的地址
        NeteaseSearchHandler.getInstance(context).getLyric("1")
        assertEquals(2, lyricRequests.get())
    }
}
