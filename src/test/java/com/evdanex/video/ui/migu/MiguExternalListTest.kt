package com.evdanex.video.ui.migu

import org.robolectric.RuntimeEnvironment
import com.evdanex.video.ui.migu.repository.MiguRepository
import com.evdanex.video.ui.migu.settings.MiguTvSettingsManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The external list comes through the GitHub proxy servers of the settings (here one loopback
 * proxy); its channels are probed and only live ones are kept, grouped 央视 > 卫视 > 地方 > 其他.
 */
@RunWith(RobolectricTestRunner::class)
class MiguExternalListTest {

    private lateinit var server: HttpServer
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val (code, body) = when {
                path.endsWith("/external.m3u") -> 200 to """
                    #EXTM3U
                    #EXTINF:-1 group-title="其他",测试台
                    $base/live/other.m3u8
                    #EXTINF:-1 group-title="地方频道",城市台
                    $base/live/city.m3u8
                    #EXTINF:-1 group-title="卫视频道",东方卫视
                    $base/live/dead.m3u8
                    #EXTINF:-1 group-title="卫视频道",湖南卫视
                    $base/live/redirect
                    #EXTINF:-1 group-title="央视频道",CCTV-1
                    $base/live/cctv1.m3u8
                    #EXTINF:-1 group-title="央视频道",CCTV-1
                    $base/live/cctv1-backup.m3u8
                """.trimIndent()
                path == "/live/dead.m3u8" -> 404 to "gone"
                path == "/live/redirect" -> { ex.responseHeaders.add("Location", "$base/live/hunan.m3u8"); 302 to "" }
                path.startsWith("/live/") -> 200 to "#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                else -> 404 to ""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        server.start()
        MiguTvSettingsManager.getInstance(RuntimeEnvironment.getApplication()).setGithubProxyServers(base)
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun onlyLiveChannelsStayGroupedInOrder() = runBlocking {
        val progress = mutableListOf<Int>()
        val groups = MiguRepository(RuntimeEnvironment.getApplication())
            .getExternalChannelGroups { synchronized(progress) { progress += it } }.getOrThrow()

        assertEquals(listOf("央视频道", "卫视频道", "地方频道", "其他"), groups.map { it.name })
        // The dead channel is gone, the redirecting one stays, and of two live CCTV-1 entries only
        // one (the first whose probe answers) is kept.
        assertEquals(listOf("湖南卫视"), groups[1].channels.map { it.name })
        assertEquals(listOf("CCTV-1"), groups[0].channels.map { it.name })
        assertTrue(progress.contains(100))
    }
}
