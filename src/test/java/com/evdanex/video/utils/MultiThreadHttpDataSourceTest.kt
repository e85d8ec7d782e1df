package com.evdanex.video.utils

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The player's data source over the stand-in's HLS media (media.example): what it plays it keeps in
 * the playback cache, where the episode downloader finds it again.
 */
@RunWith(RobolectricTestRunner::class)
class MultiThreadHttpDataSourceTest {

    /**
     * Opens the whole resource, reads it in 16 KiB chunks until RESULT_END_OF_INPUT, and closes
     * the source before returning the bytes.
     */
    private fun readAll(source: DataSource, url: String): ByteArray {
        source.open(DataSpec(Uri.parse(url)))
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = source.read(buf, 0, buf.size)
            if (n == C.RESULT_END_OF_INPUT) break
            out.write(buf, 0, n)
        }
        source.close()
        return out.toByteArray()
    }

    @Test
    fun playedSegmentIsServedWholeAndCachedForTheDownloader() {
        // App.onCreate has set up the playback cache.
        val playlist = "https://media.example/hls/a/index.m3u8"
        val segment = "https://media.example/hls/a/seg1.ts"
        // As PlayManager builds it for an episode.
        val factory = MultiThreadHttpDataSourceFactory().apply {
            // The master key is the playlist's cache key, so segments read through this factory
            // are filed under that playlist.
            setMasterCacheKey(VideoCacheManager.generateCacheKey(playlist))
            setVideoInfo("示例影片", "网络视频", "第1集")
        }
        val media = File("stubs/data/media/hls/a")

        // Each read uses a new data source from the same factory.
        assertArrayEquals(File(media, "index.m3u8").readBytes(), readAll(factory.createDataSource(), playlist))
        assertArrayEquals(File(media, "seg1.ts").readBytes(), readAll(factory.createDataSource(), segment))

        // Looks the segment up by the video names, the segment URL and the playlist URL. The bytes
        // must match the file the read returned.
        val cached = VideoCacheManager.findReusableSegmentCacheFile("示例影片", "", "第1集", segment, playlist)
        assertNotNull(cached)
        assertArrayEquals(File(media, "seg1.ts").readBytes(), cached!!.readBytes())
    }
}
