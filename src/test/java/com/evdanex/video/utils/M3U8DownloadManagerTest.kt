package com.evdanex.video.utils

import android.app.Application
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.download.DownloadNotificationManager
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.data.repository.DownloadRepository
import java.io.File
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
 * The episode download engine's own rules on a real Room database, the stand-in's HLS media (media.example) and
 * Debian's ffmpeg behind the ffmpeg-kit stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class M3U8DownloadManagerTest {

    private lateinit var app: Application
    private lateinit var db: AppDatabase
    private lateinit var manager: M3U8DownloadManager

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        db = AppDatabase.getDatabase(app)
        // Clears any earlier engine so that getInstance builds one bound to this test's
        // application and database.
        M3U8DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        manager = M3U8DownloadManager.getInstance(app, DownloadRepository(db.downloadTaskDao()), DownloadNotificationManager(app))
    }

    @After
    fun tearDown() {
        // Running jobs are cancelled before the database closes, so that no work from this test
        // carries into the next.
        manager.cancelAll()
        db.close()
        // Both are one per process; each test gets a fresh application, database and engine.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        M3U8DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    // The stand-in's "gap" stream names a second segment (seg1.ts) that it does not serve.
    private val playlistUrl = "https://media.example/hls/gap/index.m3u8"

    /**
     * Returns the new row's id. The task starts QUEUED for vod 42 against the gap playlist.
     */
    private fun insertTask(episode: String): Long = runBlocking {
        db.downloadTaskDao().insert(
            DownloadTaskEntity(
                vodId = 42, vodName = "示例影片", vodPic = null, episodeName = episode,
                episodeUrl = playlistUrl, playSourceId = "hls", playSourceName = "线路1",
                status = DownloadStatus.QUEUED
            )
        )
    }

    /**
     * The output file comes from the engine's own generateOutputFile for the same vod, episode and
     * source.
     */
    private fun jobFor(taskId: Long, episode: String) = M3U8DownloadManager.DownloadJob(
        taskId = taskId,
        m3u8Url = playlistUrl,
        outputFile = manager.generateOutputFile(42, episode, "hls"),
        vodName = "示例影片",
        episodeName = episode,
        playSourceId = "hls"
    )

    private fun task(id: Long) = runBlocking { db.downloadTaskDao().getById(id)!! }

    /**
     * Polls every 50 ms. On timeout it throws with the task's last state, so the failure shows
     * where it stopped.
     */
    private fun awaitTask(id: Long, timeoutMs: Long = 30_000, what: (DownloadTaskEntity) -> Boolean): DownloadTaskEntity {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val t = task(id)
            if (what(t)) return t
            Thread.sleep(50)
        }
        throw AssertionError("task $id did not reach the expected state: ${task(id)}")
    }

    private fun setSettings(parallel: Int, segments: Int) {
        DownloadSettings(app).apply {
            maxConcurrentDownloads = parallel
            maxConcurrentSegments = segments
        }
        // The settings are persisted first, and then the engine is told to read them again.
        M3U8DownloadManager.notifySettingsChanged()
    }

    @Test
    fun segmentsInThePlaybackCacheAreReusedInsteadOfFetched() {
        // The segment the stand-in lacks was played before: it is in the playback cache (App.onCreate set it up).
        val cacheDir = File(VideoCacheManager.globalCacheDir, VideoCacheManager.generateCacheKey(playlistUrl)).apply { mkdirs() }
        val segUrl = playlistUrl.substringBeforeLast('/') + "/seg1.ts"
        // The file is named hls_ plus the segment URL's cache key plus .cache. The bytes come from
        // the "a" stream's seg1.ts.
        File("stubs/data/media/hls/a/seg1.ts").copyTo(File(cacheDir, "hls_${VideoCacheManager.generateCacheKey(segUrl)}.cache"), overwrite = true)

        val id = insertTask("第4集")
        manager.addDownload(jobFor(id, "第4集"))

        // The wait ends on either final state, so a failure stops it early and its errorMessage is
        // shown by the assertion.
        val done = awaitTask(id) { it.status == DownloadStatus.COMPLETED || it.status == DownloadStatus.FAILED }
        assertEquals(done.errorMessage, DownloadStatus.COMPLETED, done.status)
        assertTrue(File(done.localPath!!).length() > 0)
    }

    @Test
    fun settingsChangeHowManyEpisodesDownloadAtOnce() {
        setSettings(parallel = 1, segments = 1)
        val first = insertTask("第5集")
        val second = insertTask("第6集")
        manager.addDownload(jobFor(first, "第5集"))
        manager.addDownload(jobFor(second, "第6集"))
        assertEquals(1, manager.getMaxConcurrentDownloads())
        // With one slot, the first job runs and the second waits in the queue.
        assertTrue(manager.isDownloading(first))
        assertTrue(manager.isQueued(second))

        // Raising the limit must start the queued second job with no new addDownload call.
        setSettings(parallel = 2, segments = 1)
        assertEquals(2, manager.getMaxConcurrentDownloads())
        assertTrue(manager.isDownloading(first))
        assertTrue(manager.isDownloading(second))
    }
}
