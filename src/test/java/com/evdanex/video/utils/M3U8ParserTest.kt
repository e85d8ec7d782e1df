/*
 * Calls parseContent on playlists held in memory, so no network is used. The tests check how
 * relative, root-relative and absolute segment URLs are resolved against the playlist URL, how
 * durations are read and added up, the key and discontinuity flags, and the TARGETDURATION
 * fallback.
 */
package com.evdanex.video.utils

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class M3U8ParserTest {

    @Test
    fun resolvesSegmentsAgainstThePlaylistAndSumsDurations() = runBlocking {
        // The second EXTINF holds "10.0.000", which the parser must still read as 10.0.
        val playlist = """
            #EXTM3U
            #EXT-X-TARGETDURATION:10
            #EXT-X-KEY:METHOD=AES-128,URI="key.bin"
            #EXTINF:9.5,
            seg0.ts
            #EXT-X-DISCONTINUITY
            #EXTINF:10.0.000,
            /root/seg1.ts
            #EXTINF:4,
            https://cdn.example/seg2.ts
        """.trimIndent()

        val info = M3U8Parser().parseContent(playlist, "https://video.example/hls/a/index.m3u8")

        assertEquals(
            listOf("https://video.example/hls/a/seg0.ts", "https://video.example/root/seg1.ts", "https://cdn.example/seg2.ts"),
            info.tsUrls)
        assertEquals(listOf(9.5, 10.0, 4.0), info.segmentDurations)
        // 9.5 + 10.0 + 4.0 = 23.5.
        assertEquals(23.5, info.duration, 0.001)
        assertTrue(info.isEncrypted && info.hasDiscontinuity)
        assertEquals("https://video.example/hls/a/key.bin", info.keyUrl)
    }

    @Test
    fun fallsBackToTargetDurationWhenNoSegmentHasOne() = runBlocking {
        // With no EXTINF at all, the total is 2 segments × 6 = 12.0, and each segment's own
        // duration stays 0.0.
        val info = M3U8Parser().parseContent("#EXT-X-TARGETDURATION:6\na.ts\nb.ts\n", "http://h/x/p.m3u8")
        assertEquals(12.0, info.duration, 0.001)
        assertEquals(listOf(0.0, 0.0), info.segmentDurations)
    }
}
