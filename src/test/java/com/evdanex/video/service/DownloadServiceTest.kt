/*
 * Exercises DownloadService and DownloadRecoveryManager end to end. Tasks are inserted into the
 * app's Room database and the service is started with the same extras the UI sends, then each test
 * waits on the stored status while the main looper runs. setUp waits for the recovery work that
 * App.onCreate started and clears the M3U8DownloadManager singleton. tearDown closes the database,
 * cancels that engine's downloads and clears both singletons, so each test gets a fresh engine and
 * database. Network tests drive ConnectivityManager through its shadow and call the registered
 * network callback directly.
 */
package com.evdanex.video.service

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.evdanex.video.App
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.download.DownloadNotificationManager
import com.evdanex.video.data.download.DownloadRecoveryManager
import com.evdanex.video.data.model.download.DownloadError
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.data.repository.DownloadRepository
import com.evdanex.video.utils.M3U8DownloadManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * service.DownloadService (the one the app starts) and DownloadRecoveryManager over the engine, a real
 * Room database, the stand-in's HLS media (media.example) and Debian's ffmpeg behind the ffmpeg-kit stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {

    private lateinit var app: App
    private lateinit var db: AppDatabase
    private val mediaUrl = "https://media.example/hls/a/index.m3u8"

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as App
        db = AppDatabase.getDatabase(app)
        // App.onCreate's recovery reads the (still empty) task list in the background: let it finish first.
        val recovery = DownloadRecoveryManager::class.java.getDeclaredField("scope").apply { isAccessible = true }
        // Joins every child job of the manager's private scope; otherwise that background read
        // could run after a test inserts its task and act on the task.
        runBlocking { (recovery.get(app.downloadRecoveryManager) as CoroutineScope).coroutineContext.job.children.forEach { it.join() } }
        // Ensures no engine left from an earlier test is reused by the service.
        M3U8DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        db.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // A running engine has its downloads cancelled before the reference is dropped.
        M3U8DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null)
            ?.let { (it as M3U8DownloadManager).cancelAll() }
        M3U8DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Returns the row id Room assigns, which the other helpers use to read the task back.
     */
    private fun insertTask(episode: String, status: Int, url: String = mediaUrl): Long = runBlocking {
        db.downloadTaskDao().insert(
            DownloadTaskEntity(
                vodId = 1, vodName = "示例影片", vodPic = "https://media.example/upload/vod/1.png",
                episodeName = episode, episodeUrl = url, playSourceId = "hls", playSourceName = "线路1",
                status = status
            )
        )
    }

    /**
     * !! makes a missing row fail the test at once.
     */
    private fun task(id: Long) = runBlocking { db.downloadTaskDao().getById(id)!! }

    /** Runs the main looper (where the engine's callbacks arrive) until the condition holds. */
    private fun await(timeoutMs: Long = 30_000, what: () -> Boolean) {
        // A wall-clock deadline, because the engine works on other threads: the loop sleeps 50 ms
        // between checks and throws AssertionError after timeoutMs, 30 s by default.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met in ${timeoutMs}ms")
    }

    /** The intent DownloadFragment / DownloadTaskDetailActivity send to start a task. */
    private fun startIntent(id: Long) = Intent(app, DownloadService::class.java).apply {
        val t = task(id)
        action = DownloadService.ACTION_START_DOWNLOAD
        putExtra(DownloadService.EXTRA_TASK_ID, t.id)
        putExtra(DownloadService.EXTRA_M3U8_URL, t.episodeUrl)
        putExtra(DownloadService.EXTRA_VOD_NAME, t.vodName)
        putExtra(DownloadService.EXTRA_VOD_PIC, t.vodPic)
        putExtra(DownloadService.EXTRA_EPISODE_NAME, t.episodeName)
        putExtra(DownloadService.EXTRA_VOD_ID, t.vodId)
        // Fixed here; the first test expects it back as the downloaded video's vodClass.
        putExtra(DownloadService.EXTRA_VOD_CLASS, "剧情")
    }

    @Test
    fun startedEpisodeDownloadsFromTheStandInAndIsListedByVideo() {
        val id = insertTask("第1集", DownloadStatus.PENDING)
        // startCommand(0, 1) calls onStartCommand with the intent given to buildService, flags 0
        // and start id 1.
        val service = Robolectric.buildService(DownloadService::class.java, startIntent(id)).create().startCommand(0, 1)

        // The wait also covers the downloaded-video row, not only the task status.
        await {
            task(id).status == DownloadStatus.COMPLETED &&
                runBlocking { db.downloadedVodDao().getByVodId(1) } != null
        }
        val done = task(id)
        val file = File(done.localPath!!)
        assertTrue(file.isFile && file.length() > 0)
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
            .redirectErrorStream(true).start()
        // The merged file must last 3 s within 0.3 s; with csv=p=0, ffprobe prints the duration as
        // a bare number.
        assertEquals(3.0, probe.inputStream.bufferedReader().readText().trim().toDouble(), 0.3)
        val vod = runBlocking { db.downloadedVodDao().getByVodId(1) }!!
        assertEquals("示例影片", vod.vodName)
        assertEquals("剧情", vod.vodClass)
        assertEquals(1, vod.episodeCount)
        // The segments go once merged (auto delete temp is on by default).
        assertFalse(File(done.tempDirPath!!).exists())
        service.destroy()
    }

    @Test
    fun recoveryResumesTasksAtStartUpAndAfterTheNetworkComesBack() {
        // Wi-Fi-only is off, and the active network is still given a Wi-Fi transport.
        DownloadSettings(app).isWifiOnlyDownload = false
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        // A task that was downloading when the app last stopped restarts at start-up with its URL.
        val id = insertTask("第2集", DownloadStatus.DOWNLOADING, url = "https://media.example/hls/none/index.m3u8")
        shadowOf(app).clearStartedServices() // the music player's, started by App.onCreate
        val recovery = app.downloadRecoveryManager
        recovery.handleAppStartup()
        var started: Intent? = null
        // Captures the first service start after handleAppStartup; it must carry the stored task
        // id and URL, and the row must now read QUEUED.
        await { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(DownloadService.ACTION_START_DOWNLOAD, started!!.action)
        assertEquals(id, started!!.getLongExtra(DownloadService.EXTRA_TASK_ID, 0))
        assertEquals("https://media.example/hls/none/index.m3u8", started!!.getStringExtra(DownloadService.EXTRA_M3U8_URL))
        assertEquals(DownloadStatus.QUEUED, task(id).status)

        // The network goes (App.onCreate listens for it): the task waits for it; it comes back: the task starts again.
        val network = cm.activeNetwork!!
        val networkInfo = cm.activeNetworkInfo
        // The active network info is cleared before onLost, so any connectivity read during the
        // callback finds no network.
        shadowOf(cm).setActiveNetworkInfo(null)
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(network)
        // Advances the looper clock by 3 s so that delayed work posted on the main looper runs
        // before the status is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        await { task(id).status == DownloadStatus.WAITING_NETWORK }
        // Losing the network sends ACTION_CANCEL_DOWNLOAD for the task while its status becomes
        // WAITING_NETWORK.
        val cancel = shadowOf(app).nextStartedService
        assertEquals(DownloadService.ACTION_CANCEL_DOWNLOAD, cancel?.action)

        // The network info is restored before onAvailable, so a connectivity read during the
        // callback finds a connected network.
        shadowOf(cm).setActiveNetworkInfo(networkInfo)
        callback.onAvailable(network)
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        var restarted: Intent? = null
        await { shadowOf(app).nextStartedService?.also { restarted = it } != null }
        assertEquals(DownloadService.ACTION_START_DOWNLOAD, restarted!!.action)
        assertEquals(task(id).episodeUrl, restarted!!.getStringExtra(DownloadService.EXTRA_M3U8_URL))
        assertEquals(DownloadStatus.QUEUED, task(id).status)
        // Unregistered so the callback does not outlive this test.
        recovery.unregisterNetworkCallback()
    }

    @Test
    fun withWifiOnlyANetworkComingBackAsCellularLeavesTheTaskWaitingForWifi() {
        DownloadSettings(app).isWifiOnlyDownload = true
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        val networkInfo = cm.activeNetworkInfo
        val id = insertTask("第2集", DownloadStatus.WAITING_NETWORK)
        // Of the registered callbacks, picks the one whose class name begins with
        // DownloadRecoveryManager's, as the names of nested and anonymous classes do.
        val callback = shadowOf(cm).networkCallbacks.single { it.javaClass.name.startsWith(DownloadRecoveryManager::class.java.name) }
        shadowOf(cm).setActiveNetworkInfo(null)
        callback.onLost(network)
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)

        // The network comes back, but as cellular.
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(network, cellular)
        shadowOf(cm).setActiveNetworkInfo(networkInfo)
        // Cleared so that the final assert sees only starts made after onAvailable.
        shadowOf(app).clearStartedServices()
        callback.onAvailable(network)
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        // Waits for any change of status, then requires WAITING_WIFI and no service start, because
        // a cellular network does not meet Wi-Fi-only.
        await { task(id).status != DownloadStatus.WAITING_NETWORK }
        assertEquals(DownloadStatus.WAITING_WIFI, task(id).status)
        assertEquals(null, shadowOf(app).nextStartedService)
        app.downloadRecoveryManager.unregisterNetworkCallback()
    }

    @Test
    fun cancelFromTheNetworkLossKeepsTheWaitingStatusButAPauseWritesPaused() {
        val waiting = insertTask("第3集", DownloadStatus.WAITING_NETWORK)
        val active = insertTask("第4集", DownloadStatus.DOWNLOADING)
        // Built without an intent; each cancel is sent by calling onStartCommand directly.
        val controller = Robolectric.buildService(DownloadService::class.java).create()
        listOf(waiting, active).forEach { id ->
            controller.get().onStartCommand(
                Intent(app, DownloadService::class.java)
                    .setAction(DownloadService.ACTION_CANCEL_DOWNLOAD)
                    .putExtra(DownloadService.EXTRA_TASK_ID, id),
                0, 1
            )
        }
        // A cancel on a DOWNLOADING task writes PAUSED, while the WAITING_NETWORK task keeps its
        // status.
        await { task(active).status == DownloadStatus.PAUSED }
        assertEquals(DownloadStatus.WAITING_NETWORK, task(waiting).status)
    }

    @Test
    fun aMissingSegmentFailsTheTaskWithItsError() {
        // The stand-in's "gap" stream names a second segment that is not there.
        val id = insertTask("第5集", DownloadStatus.PENDING, url = "https://media.example/hls/gap/index.m3u8")
        val service = Robolectric.buildService(DownloadService::class.java, startIntent(id)).create().startCommand(0, 1)

        await { task(id).status == DownloadStatus.FAILED }
        val failed = task(id)
        assertEquals(DownloadError.ERROR_SEGMENT_FAILED, failed.errorCode)
        // Segments are numbered from 1 in the message, so the second segment, segment_1, is
        // reported as 2.
        assertEquals("分片 2 下载失败: HTTP 404", failed.errorMessage)
        // A failed task is left without a local file path.
        assertEquals(null, failed.localPath)
        service.destroy()
    }

    @Test
    fun aPausedTaskResumesWithTheSegmentsItAlreadyHas() {
        // Temporary segments are kept after merging, so the segment files can still be checked at
        // the end.
        DownloadSettings(app).isAutoDeleteTemp = false
        // Paused after its first segment: segment_0 kept, segment_1 cut off half-written.
        val id = insertTask("第6集", DownloadStatus.PAUSED)
        val engine = M3U8DownloadManager.getInstance(app, DownloadRepository(db.downloadTaskDao()), DownloadNotificationManager(app))
        // The task's segment directory is task_<id> under the engine's temp root; segment_N.ts is
        // a finished segment and a .tmp file is a partial one.
        val dir = File(engine.getTempRootDir(), "task_$id").apply { mkdirs() }
        val kept = File("stubs/data/media/hls/a/seg0.ts").copyTo(File(dir, "segment_0.ts"))
        // A fixed, distinctive modification time shows at the end whether segment_0 was rewritten
        // or kept.
        kept.setLastModified(1_000_000_000_000L)
        File(dir, "segment_1.ts.tmp").writeBytes(ByteArray(100))

        val service = Robolectric.buildService(DownloadService::class.java, startIntent(id)).create().startCommand(0, 1)
        await { task(id).status == DownloadStatus.COMPLETED }

        assertEquals(1_000_000_000_000L, kept.lastModified())
        // segment_1 ends up at the full size of its source, so the 100-byte .tmp file was not
        // taken as finished.
        assertEquals(File("stubs/data/media/hls/a/seg1.ts").length(), File(dir, "segment_1.ts").length())
        assertEquals(100, task(id).progress)
        assertTrue(File(task(id).localPath!!).length() > 0)
        service.destroy()
    }
}
