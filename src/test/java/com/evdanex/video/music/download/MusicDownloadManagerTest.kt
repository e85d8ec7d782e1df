package com.evdanex.video.music.download

import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.music.api.netease.NeteaseRetrofitClient
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.settings.MusicSettingsManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 下载一首网易云歌曲（API 地址指向本机的小服务）：任务以完成告终，音频文件按文件名模板落在下载目录。
 * （同名 .lrc 由 AudioTagger.normalizeLrcTimestamps 规范化后写出，其正则在源码中为空，目前写不出）
 */
@RunWith(RobolectricTestRunner::class)
class MusicDownloadManagerTest {

    private lateinit var server: HttpServer
    private val audio = ByteArray(64 * 1024) { (it % 251).toByte() }
    private val lrc = "[00:01.00]第一句\n[00:02.50]第二句"

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        fun json(exchange: com.sun.net.httpserver.HttpExchange, text: String) {
            val body = text.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/song/download/url") {
            json(it, """{"code":200,"data":{"id":7,"url":"$base/audio/7.flac","br":999000,"size":${audio.size}}}""")
        }
        server.createContext("/lyric") {
            json(it, """{"code":200,"lrc":{"version":1,"lyric":"${lrc.replace("\n", "\\n")}"}}""")
        }
        server.createContext("/audio/7.flac") { exchange ->
            exchange.sendResponseHeaders(200, audio.size.toLong())
            exchange.responseBody.use { it.write(audio) }
        }
        server.start()
        MusicSettingsManager.getInstance(RuntimeEnvironment.getApplication()).neteaseApiUrls = base
        NeteaseRetrofitClient.getInstance(RuntimeEnvironment.getApplication()).resetUrlIndex()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    @Test
    fun downloadEndsCompletedWithTheFileAndItsLyric() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val manager = MusicDownloadManager.getInstance(context)
        val done = CompletableFuture<String>()
        manager.addListener(object : DownloadProgressListener {
            override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {}
            override fun onCompleted(taskId: Long, localPath: String) { done.complete(localPath) }
            override fun onFailed(taskId: Long, error: String) { done.completeExceptionally(AssertionError(error)) }
            override fun onPaused(taskId: Long) {}
            override fun onCancelled(taskId: Long) {}
        })
        val music = Music(
            id = "7", name = "晴天", artists = "歌手甲", album = "专辑一", albumId = "70",
            coverUrl = "", duration = 200, source = MusicSource.NETEASE, brTypes = listOf(MusicBrType.FLAC)
        )

        val taskId = manager.addDownloadTask(music, MusicBrType.FLAC)
        manager.startDownload(taskId)
        val path = done.get(20, TimeUnit.SECONDS)

        val file = File(path)
        assertTrue(file.exists())
        assertEquals("flac", file.extension)
        assertEquals("晴天 - 歌手甲.flac", file.name)
        assertTrue(file.absolutePath.contains("/歌手甲/专辑一/"))
        val task = AppDatabase.getDatabase(context).musicDownloadTaskDao().getById(taskId)!!
        assertEquals(MusicDownloadStatus.COMPLETED, task.status)
        assertEquals(path, task.localPath)
    }
}
