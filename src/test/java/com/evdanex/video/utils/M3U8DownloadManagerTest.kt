package com.evdanex.video.utils

import android.app.Application
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.download.DownloadNotificationManager
import com.evdanex.video.data.model.download.DownloadError
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.data.repository.DownloadRepository
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/**
 * The episode download engine on a real Room database, a loopback HLS server and Debian's ffmpeg
 * behind the ffmpeg-kit stand-in.
 */
// A plain Application: the app's own start-up (App.onCreate) runs its delayed download steps on
// background threads that would outlive the test and reach the next one's database.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class M3U8DownloadManagerTest {

    companion object {
        private const val SEGMENTS = 4
        private lateinit var hlsDir: File

        /** Four one-second H.264/AAC segments of a test picture and tone, made once by ffmpeg. */
        @BeforeClass
        @JvmStatic
        fun makeSegments() {
            hlsDir = File(System.getProperty("java.io.tmpdir"), "engine-hls-${System.nanoTime()}").apply { mkdirs() }
            val p = ProcessBuilder(
                "ffmpeg", "-nostdin", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=duration=$SEGMENTS:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=$SEGMENTS",
                "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-shortest",
                "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                "-hls_segment_filename", File(hlsDir, "seg%d.ts").path,
                File(hlsDir, "index.m3u8").path
            ).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { out }
            check(File(hlsDir, "seg${SEGMENTS - 1}.ts").isFile) { "segments not made: ${hlsDir.list()?.toList()}" }
        }
    }

    private lateinit var app: Application
    private lateinit var db: AppDatabase
    private lateinit var repository: DownloadRepository
    private lateinit var manager: M3U8DownloadManager
    private lateinit var server: HttpServer
    private val requests = ConcurrentHashMap<String, AtomicInteger>()
    private val missing = ConcurrentHashMap.newKeySet<String>()
    @Volatile
    private var segmentDelayMs = 0L

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        db = AppDatabase.getDatabase(app)
        repository = DownloadRepository(db.downloadTaskDao())
        M3U8DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        manager = M3U8DownloadManager.getInstance(app, repository, DownloadNotificationManager(app))
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val name = ex.requestURI.path.substringAfterLast('/')
                requests.getOrPut(name) { AtomicInteger() }.incrementAndGet()
                val file = File(hlsDir, name)
                if (name in missing || !file.isFile) {
                    ex.sendResponseHeaders(404, -1)
                } else {
                    if (name.endsWith(".ts") && segmentDelayMs > 0) Thread.sleep(segmentDelayMs)
                    val bytes = file.readBytes()
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
                ex.close()
            }
            start()
        }
    }

    @After
    fun tearDown() {
        manager.cancelAll()
        server.stop(0)
        db.close()
        // Both are one per process; each test gets a fresh application, database and engine.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        M3U8DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private val playlistUrl get() = "http://127.0.0.1:${server.address.port}/hls/index.m3u8"

    private fun insertTask(episode: String, status: Int = DownloadStatus.QUEUED): Long = runBlocking {
        db.downloadTaskDao().insert(
            DownloadTaskEntity(
                vodId = 42, vodName = "示例影片", vodPic = null, episodeName = episode,
                episodeUrl = playlistUrl, playSourceId = "hls", playSourceName = "线路1",
                status = status
            )
        )
    }

    private fun jobFor(taskId: Long, episode: String) = M3U8DownloadManager.DownloadJob(
        taskId = taskId,
        m3u8Url = playlistUrl,
        outputFile = manager.generateOutputFile(42, episode, "hls"),
        vodName = "示例影片",
        episodeName = episode,
        playSourceId = "hls"
    )

    private fun task(id: Long) = runBlocking { db.downloadTaskDao().getById(id)!! }

    private fun awaitTask(id: Long, timeoutMs: Long = 30_000, what: (DownloadTaskEntity) -> Boolean): DownloadTaskEntity {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val t = task(id)
            if (what(t)) return t
            Thread.sleep(50)
        }
        throw AssertionError("task $id did not reach the expected state: ${task(id)}")
    }

    private fun probeDurationSeconds(file: File): Double {
        val p = ProcessBuilder(
            "ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path
        ).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        assertEquals(out, 0, p.waitFor())
        return out.toDouble()
    }

    private fun segmentBytes() = (0 until SEGMENTS).sumOf { File(hlsDir, "seg$it.ts").length() }

    private fun setSettings(parallel: Int, segments: Int) {
        DownloadSettings(app).apply {
            maxConcurrentDownloads = parallel
            maxConcurrentSegments = segments
        }
        M3U8DownloadManager.notifySettingsChanged()
    }

    @Test
    fun episodeDownloadsToOneMergedFileAndCompletes() {
        val id = insertTask("第1集")
        manager.addDownload(jobFor(id, "第1集"))

        val done = awaitTask(id) { it.status == DownloadStatus.COMPLETED || it.status == DownloadStatus.FAILED }
        assertEquals(done.errorMessage, DownloadStatus.COMPLETED, done.status)
        assertEquals(100, done.progress)
        val file = File(done.localPath!!)
        assertEquals(manager.generateOutputFile(42, "第1集", "hls"), file)
        // Remuxed without re-encoding: the whole picture and sound, a little smaller than the TS packets.
        assertEquals(SEGMENTS.toDouble(), probeDurationSeconds(file), 0.3)
        assertTrue("${file.length()} vs ${segmentBytes()}", file.length() in segmentBytes() / 2..segmentBytes())
        (0 until SEGMENTS).forEach { assertEquals(1, requests["seg$it.ts"]?.get()) }
        // The temp segments are removed after the merge (auto delete temp is on by default).
        assertFalse(File(done.tempDirPath!!).exists())
    }

    @Test
    fun pausedDownloadResumesWithTheSegmentsItAlreadyHas() {
        setSettings(parallel = 3, segments = 1)
        segmentDelayMs = 400
        val id = insertTask("第2集")
        manager.addDownload(jobFor(id, "第2集"))
        awaitTask(id) { it.progress >= 25 }

        // What the downloads tab's pause does: status 5, then the service stops the job.
        runBlocking { repository.updatePaused(id, task(id).progress) }
        manager.cancelDownload(id)
        val end = System.currentTimeMillis() + 5_000
        while (manager.isDownloading(id) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertFalse(manager.isDownloading(id))
        val paused = task(id)
        assertEquals(DownloadStatus.PAUSED, paused.status)
        val kept = File(paused.tempDirPath!!).list()!!.filter { it.matches(Regex("segment_\\d+\\.ts")) }
        assertTrue(kept.isNotEmpty() && kept.size < SEGMENTS)

        segmentDelayMs = 0
        manager.addDownload(jobFor(id, "第2集"))
        val done = awaitTask(id) { it.status == DownloadStatus.COMPLETED || it.status == DownloadStatus.FAILED }
        assertEquals(done.errorMessage, DownloadStatus.COMPLETED, done.status)
        assertEquals(SEGMENTS.toDouble(), probeDurationSeconds(File(done.localPath!!)), 0.3)
        // The segments kept across the pause were not fetched again.
        kept.forEach { name ->
            val index = name.removePrefix("segment_").removeSuffix(".ts")
            assertEquals(name, 1, requests["seg$index.ts"]?.get())
        }
    }

    @Test
    fun missingSegmentFailsTheTaskWithItsError() {
        missing += "seg2.ts"
        val id = insertTask("第3集")
        manager.addDownload(jobFor(id, "第3集"))

        val failed = awaitTask(id) { it.status == DownloadStatus.COMPLETED || it.status == DownloadStatus.FAILED }
        assertEquals(DownloadStatus.FAILED, failed.status)
        assertEquals(DownloadError.ERROR_SEGMENT_FAILED, failed.errorCode)
        assertTrue(failed.errorMessage!!, failed.errorMessage!!.contains("分片 3") && failed.errorMessage!!.contains("404"))
        assertFalse(manager.generateOutputFile(42, "第3集", "hls").exists())
    }

    @Test
    fun segmentsInThePlaybackCacheAreReusedInsteadOfFetched() {
        VideoCacheManager.initialize(app)
        val cacheDir = File(VideoCacheManager.globalCacheDir, VideoCacheManager.generateCacheKey(playlistUrl)).apply { mkdirs() }
        val segUrl = playlistUrl.substringBeforeLast('/') + "/seg1.ts"
        File(hlsDir, "seg1.ts").copyTo(File(cacheDir, "hls_${VideoCacheManager.generateCacheKey(segUrl)}.cache"), overwrite = true)
        missing += "seg1.ts"

        val id = insertTask("第4集")
        manager.addDownload(jobFor(id, "第4集"))

        val done = awaitTask(id) { it.status == DownloadStatus.COMPLETED || it.status == DownloadStatus.FAILED }
        assertEquals(done.errorMessage, DownloadStatus.COMPLETED, done.status)
        assertEquals(null, requests["seg1.ts"])
        assertEquals(SEGMENTS.toDouble(), probeDurationSeconds(File(done.localPath!!)), 0.3)
    }

    @Test
    fun settingsChangeHowManyEpisodesDownloadAtOnce() {
        setSettings(parallel = 1, segments = 1)
        segmentDelayMs = 300
        val first = insertTask("第5集")
        val second = insertTask("第6集")
        manager.addDownload(jobFor(first, "第5集"))
        manager.addDownload(jobFor(second, "第6集"))
        assertEquals(1, manager.getMaxConcurrentDownloads())
        assertTrue(manager.isDownloading(first))
        assertTrue(manager.isQueued(second))

        setSettings(parallel = 2, segments = 1)
        assertEquals(2, manager.getMaxConcurrentDownloads())
        assertTrue(manager.isDownloading(first))
        assertTrue(manager.isDownloading(second))
    }

    @Test
    fun startUpCleanupKeepsOnlyTheSegmentsOfTasksThatCanResume() = runBlocking {
        val root = manager.getTempRootDir()
        fun dirOf(id: Long) = File(root, "task_$id").apply { mkdirs(); File(this, "segment_0.ts").writeText("x") }
        val paused = insertTask("第7集", DownloadStatus.PAUSED)
        val completed = insertTask("第8集", DownloadStatus.COMPLETED)
        val cancelled = insertTask("第9集", DownloadStatus.CANCELLED)
        val pausedDir = dirOf(paused).also { File(it, "segment_1.ts.tmp").writeText("half") }
        val completedDir = dirOf(completed)
        val cancelledDir = dirOf(cancelled)
        val orphanDir = dirOf(9999)
        val junk = File(root, "leftover").apply { mkdirs() }

        manager.cleanTempFiles()

        assertEquals(listOf("segment_0.ts"), pausedDir.list()!!.toList())
        assertFalse(completedDir.exists())
        assertFalse(cancelledDir.exists())
        assertFalse(orphanDir.exists())
        assertFalse(junk.exists())
    }

    @Test
    fun mergeInterruptedAtExitIsFinishedOrSentBackOnStartUp() = runBlocking {
        fun tempDirOf(id: Long) = File(manager.getTempRootDir(), "task_$id").also {
            runBlocking { repository.updateTempDirPath(id, it.path) }
        }
        val playlist = File(hlsDir, "index.m3u8").readText().replace(Regex("seg(\\d+)\\.ts"), "segment_$1.ts")
        // A task whose every segment is on disk: merged now.
        val wholeId = insertTask("第10集", DownloadStatus.MERGING)
        val whole = tempDirOf(wholeId).apply { mkdirs() }
        (0 until SEGMENTS).forEach { File(hlsDir, "seg$it.ts").copyTo(File(whole, "segment_$it.ts")) }
        File(whole, M3U8DownloadManager.LOCAL_PLAYLIST_NAME).writeText(playlist)
        // One segment short: back to paused, so a resume fetches the rest.
        val partialId = insertTask("第11集", DownloadStatus.MERGING)
        val partial = tempDirOf(partialId).apply { mkdirs() }
        File(partial, M3U8DownloadManager.LOCAL_PLAYLIST_NAME).writeText(playlist)
        (0 until SEGMENTS - 1).forEach { File(hlsDir, "seg$it.ts").copyTo(File(partial, "segment_$it.ts")) }
        // Nothing left on disk: failed with the merge error.
        val goneId = insertTask("第12集", DownloadStatus.MERGING)
        tempDirOf(goneId)

        manager.recoverStuckMergingTasks()

        val merged = task(wholeId)
        assertEquals(merged.errorMessage, DownloadStatus.COMPLETED, merged.status)
        assertNotNull(merged.localPath)
        assertEquals(SEGMENTS.toDouble(), probeDurationSeconds(File(merged.localPath!!)), 0.3)
        task(partialId).let {
            assertEquals(DownloadStatus.PAUSED, it.status)
            assertEquals((SEGMENTS - 1) * 100 / SEGMENTS, it.progress)
        }
        task(goneId).let {
            assertEquals(DownloadStatus.FAILED, it.status)
            assertEquals(DownloadError.ERROR_MERGE_FAILED, it.errorCode)
        }
    }

    @Test
    fun legacyPlaylistDownloadsBecomeOneFileOrLoseAPathThatIsGone() = runBlocking {
        // An old download: a local playlist beside its segments, recorded as the task's file.
        val legacy = File(app.filesDir, "legacy/42").apply { mkdirs() }
        (0 until SEGMENTS).forEach { File(hlsDir, "seg$it.ts").copyTo(File(legacy, "seg$it.ts")) }
        File(hlsDir, "index.m3u8").copyTo(File(legacy, "index.m3u8"))
        val kept = insertTask("第13集", DownloadStatus.COMPLETED)
        repository.updateCompleted(kept, File(legacy, "index.m3u8").path)
        val gone = insertTask("第14集", DownloadStatus.COMPLETED)
        repository.updateCompleted(gone, File(app.filesDir, "legacy/0/index.m3u8").path)

        manager.migrateLegacyM3u8Tasks()

        val migrated = task(kept)
        assertEquals(DownloadStatus.COMPLETED, migrated.status)
        assertEquals(manager.generateOutputFile(42, "第13集", "hls").path, migrated.localPath)
        assertEquals(SEGMENTS.toDouble(), probeDurationSeconds(File(migrated.localPath!!)), 0.3)
        assertFalse(legacy.exists())
        assertEquals(null, task(gone).localPath)
    }
}
