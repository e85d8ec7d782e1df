package com.evdanex.video.ui.parser

import com.evdanex.video.ui.parser.engine.VideoParserEngine
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Kuaishou parser scrapes the page its share link leads to. A loopback server plays that page
 * (a saved page written for this test) behind a short link that redirects to it.
 */
@RunWith(RobolectricTestRunner::class)
class KuaishouParserTest {

    private lateinit var server: HttpServer
    private val base get() = "http://127.0.0.1:${server.address.port}"

    private val videoPage = """
        <html><head><title>快手</title></head><body><div id="app"></div>
        <script>window.__APOLLO_STATE__ = {"defaultClient":{
          "VisionVideoDetailAuthor:3xabc":{"name":"小河边","headerUrl":"https://p2.a.kwimgs.com/head.jpg"},
          "VisionVideoDetailPhoto:3xdef":{"caption":"傍晚的河","coverUrl":"https://p2.a.kwimgs.com/cover.jpg",
            "timestamp":0,"videoResource":{"json":{"h264":{"adaptationSet":[
              {"mimeType":"audio/mp4","representation":[{"url":["https://v2.kwaicdn.com/audio.m4a"]}]},
              {"mimeType":"video/mp4","width":720,"representation":[
                {"backupUrl":["https://v2.kwaicdn.com/backup.mp4"],"url":["https://v2.kwaicdn.com/main.mp4"]}]}
            ]}}},"extra":undefined}
        }};(function(){})();</script></body></html>
    """.trimIndent()

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v.kuaishou.com/short") { ex ->
            ex.responseHeaders.add("Location", "$base/www.kuaishou.com/short-video/3xdef")
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.createContext("/www.kuaishou.com/short-video/") { ex ->
            val page = if (ex.requestURI.path.endsWith("3xdef")) videoPage else "<html><body>作品不存在</body></html>"
            val body = page.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun theShortLinkLeadsToThePageWhoseVideoIsExtracted() {
        val result = VideoParserEngine.parse("$base/v.kuaishou.com/short")

        assertTrue(result.errorMessage, result.success)
        assertEquals("快手", result.platform)
        assertEquals("傍晚的河", result.title)
        assertEquals("小河边", result.author)
        assertEquals("https://p2.a.kwimgs.com/cover.jpg", result.cover)
        // The video lane is chosen over the audio lane, and its backup URL over its main one.
        assertEquals("https://v2.kwaicdn.com/backup.mp4", result.videoUrl)
        assertEquals(1, result.videoLinks.size)
    }

    @Test
    fun aPageWithoutDataGivesTheParsersMessage() {
        val result = VideoParserEngine.parse("$base/www.kuaishou.com/short-video/gone")

        assertFalse(result.success)
        assertEquals("快手解析失败：未找到视频或图片数据", result.errorMessage)
    }
}
