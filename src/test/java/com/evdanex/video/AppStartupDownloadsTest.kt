package com.evdanex.video

import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.utils.M3U8DownloadManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The download housekeeping App.onCreate starts (5 s after start-up): leftover segments of finished
 * tasks are removed and a merge cut off by the last exit is finished, on the app's own database.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartupDownloadsTest {

    @Test
    fun startUpCleansLeftoverSegmentsAndFinishesAnInterruptedMerge() {
        val app = RuntimeEnvironment.getApplication() as App
        val dao = app.database.downloadTaskDao()
        fun task(episode: String, status: Int) = runBlocking {
            dao.insert(
                DownloadTaskEntity(
                    vodId = 3, vodName = "示例影片", vodPic = null, episodeName = episode,
                    episodeUrl = "https://media.example/hls/a/index.m3u8", playSourceId = "hls",
                    playSourceName = "线路1", status = status
                )
            )
        }
        // Where the engine keeps each task's segments (its own rule, read back through the engine,
        // made for this application as App's start-up step will ask for it).
        M3U8DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val tempRoot = M3U8DownloadManager.getInstance(app, app.downloadRepository,
            com.evdanex.video.data.download.DownloadNotificationManager(app)).getTempRootDir()

        val finished = task("第1集", DownloadStatus.COMPLETED)
        val finishedDir = File(tempRoot, "task_$finished").apply { mkdirs(); File(this, "segment_0.ts").writeText("x") }

        val merging = task("第2集", DownloadStatus.MERGING)
        val mergingDir = File(tempRoot, "task_$merging").apply { mkdirs() }
        val media = File("stubs/data/media/hls/a")
        (0..2).forEach { File(media, "seg$it.ts").copyTo(File(mergingDir, "segment_$it.ts")) }
        File(mergingDir, M3U8DownloadManager.LOCAL_PLAYLIST_NAME)
            .writeText(File(media, "index.m3u8").readText().replace(Regex("seg(\\d+)\\.ts"), "segment_$1.ts"))
        runBlocking { app.downloadRepository.updateTempDirPath(merging, mergingDir.path) }

        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && runBlocking { dao.getById(merging)!!.status } == DownloadStatus.MERGING) {
            Thread.sleep(100)
        }

        val merged = runBlocking { dao.getById(merging)!! }
        assertEquals(merged.errorMessage, DownloadStatus.COMPLETED, merged.status)
        assertTrue(File(merged.localPath!!).length() > 0)
        assertFalse(finishedDir.exists())
    }
}
