/*
 * Tests MusicPlayerManager's playlist and play-mode rules against a real Room database in which
 * every song already has a completed download record pointing at a 16-byte local file. setUp fills
 * the database before getting the manager singleton. tearDown releases the manager, clears both
 * singleton fields by reflection and closes the database, so the next test builds them afresh.
 * Index changes that complete asynchronously are awaited by turning the main looper, with a 5 s
 * wall-clock limit.
 */
package com.evdanex.video.music.player

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.model.PlayMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * 播放模式与播放列表规则：歌曲都有已下载的本地文件，playAt 不走网络。
 */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerManagerTest {

    private lateinit var manager: MusicPlayerManager
    /**
     * Three songs, MUSIC_1..3 named 歌曲1..3; only the id and name differ.
     */
    private val songs = (1..3).map { i ->
        Music(
            id = "MUSIC_$i", name = "歌曲$i", artists = "歌手", album = "专辑", albumId = "1",
            coverUrl = "", duration = 180, source = MusicSource.KUWO, brTypes = listOf(MusicBrType.MP3_320)
        )
    }

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        val dao = AppDatabase.getDatabase(context).musicDownloadTaskDao()
        runBlocking {
            songs.forEach { music ->
                val file = File(context.filesDir, "${music.id}.mp3").apply { writeBytes(ByteArray(16)) }
                dao.insert(
                    MusicDownloadTaskEntity(
                        musicId = music.id, musicName = music.name, artistName = music.artists,
                        albumName = music.album, source = "KUWO", brType = "320k",
                        status = MusicDownloadStatus.COMPLETED, localPath = file.absolutePath,
                        canonicalId = music.canonicalId
                    )
                )
            }
        }
        manager = MusicPlayerManager.getInstance(context)
    }

    @After
    fun tearDown() {
        manager.release()
        // 两个单例都持有本测试的 Application，下一个测试要重新创建
        MusicPlayerManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Alternates idling the main looper and 10 ms sleeps until currentIndex equals index or 5 s
     * pass, then asserts, so a timeout reports the index actually reached.
     */
    private fun waitForIndex(index: Int) {
        val deadline = System.currentTimeMillis() + 5_000
        while (manager.currentIndex != index && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(index, manager.currentIndex)
    }

    @Test
    fun nextFollowsThePlayMode() {
        manager.setPlaylist(songs)
        manager.playAt(0)
        waitForIndex(0)

        // With three songs, LIST_LOOP moves from 0 to 1, SINGLE_LOOP keeps 1 on next, SHUFFLE
        // lands on any index other than 1, and LIST_LOOP from 2 wraps to 0.
        manager.setPlayMode(PlayMode.LIST_LOOP)
        manager.next()
        waitForIndex(1)

        manager.setPlayMode(PlayMode.SINGLE_LOOP)
        manager.next()
        waitForIndex(1)

        manager.setPlayMode(PlayMode.SHUFFLE)
        manager.next()
        // SHUFFLE's target is random, so the loop waits to leave index 1 rather than to reach a
        // given index.
        val deadline = System.currentTimeMillis() + 5_000
        while (manager.currentIndex == 1 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNotEquals(1, manager.currentIndex)

        manager.setPlayMode(PlayMode.LIST_LOOP)
        manager.playAt(2)
        waitForIndex(2)
        manager.next()
        waitForIndex(0)
    }

    @Test
    fun notificationNextGoesThroughThePlaylist() {
        manager.setPlaylist(songs)
        manager.playAt(0)
        waitForIndex(0)

        // The service is created and then sent ACTION_NEXT; it moves the same manager singleton
        // that the test reads.
        val controller = Robolectric.buildService(MusicPlayerService::class.java).create()
        controller.withIntent(
            android.content.Intent(RuntimeEnvironment.getApplication(), MusicPlayerService::class.java)
                .setAction(MusicPlayerService.ACTION_NEXT)
        ).startCommand(0, 1)
        waitForIndex(1)
        controller.destroy()
    }

    @Test
    fun playlistDedupesAndKeepsTheCurrentSongWhenAnEarlierOneIsRemoved() {
        // The fourth entry is songs[1] under another id, yet the playlist keeps 3 entries, so
        // duplicates are found by something other than id.
        manager.setPlaylist(songs + songs[1].copy(id = "other-id"))
        assertEquals(3, manager.playlist.size)

        manager.playAt(2)
        waitForIndex(2)
        // Removing an entry before the current one shifts currentIndex down by one, from 2 to 1,
        // and the same song stays current.
        manager.removeFromPlaylist(0)
        assertEquals(1, manager.currentIndex)
        assertEquals("歌曲3", manager.currentMusic?.name)

        manager.clearPlaylist()
        assertTrue(manager.playlist.isEmpty())
        // An empty playlist has currentIndex -1.
        assertEquals(-1, manager.currentIndex)
    }
}
