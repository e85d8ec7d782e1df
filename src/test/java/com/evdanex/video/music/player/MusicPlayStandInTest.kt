package com.evdanex.video.music.player

import android.os.Looper
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.MusicBrType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * 在线播放一首酷我歌曲（本机的酷我替身服务）：取到所选音质的地址交给播放器，歌词从服务取回并解析。
 */
@RunWith(RobolectricTestRunner::class)
class MusicPlayStandInTest {

    private val manager get() = MusicPlayerManager.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        manager.release()
        MusicPlayerManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun runUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun playingAStandInSongLoadsItsUrlAndLyric() {
        val music = runBlocking { KwSearchHandler.queryAlbumById("2001").musics.first() }

        manager.playMusic(music, MusicBrType.MP3_320)
        runUntil { manager.lyricLines.isNotEmpty() && manager.isPlaying() }

        assertTrue(manager.isPlaying())
        assertEquals("晴天", manager.currentMusic?.name)
        val uri = manager.exoPlayer?.currentMediaItem?.localConfiguration?.uri.toString()
        assertEquals("https://media.example/music/tone-2.mp3", uri)
        assertEquals(listOf("晴天 - 第一句", "晴天 - 第二句", "晴天 - 第三句", "晴天 - 第四句"), manager.lyricLines.map { it.text })
        assertEquals("晴天 - 第二句", LyricParser.getCurrentLine(manager.lyricLines, 1_500)?.text)
    }
}
