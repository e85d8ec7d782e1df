/*
 * Runs App's start-up download housekeeping against rows and folders laid out in the app's own
 * database and file area, then checks the result of each case. The test fills the engine's temp
 * root with segment folders for finished, paused and merging tasks, plus a stray folder. It also
 * adds legacy playlist downloads, one still on disk and one missing. It then polls the database
 * until no merging task is left in MERGING. Finally it asserts each task's status, path and
 * folder.
 */
package com.evdanex.video

import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.model.download.DownloadError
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
 * tasks are removed, old playlist downloads become one file and a merge cut off by the last exit is
 * finished or sent back, on the app's own database.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartupDownloadsTest {

    @Test
    fun startUpCleansLeftoverSegmentsMigratesOldDownloadsAndFinishesAnInterruptedMerge() {
        val app = RuntimeEnvironment.getApplication() as App
        val dao = app.database.downloadTaskDao()
        // Inserts a row for vod 3 on source "hls" and returns its new id, so each case is told
        // apart only by episode name and status.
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
        val engine = M3U8DownloadManager.getInstance(app, app.downloadRepository,
            com.evdanex.video.data.download.DownloadNotificationManager(app))
        val tempRoot = engine.getTempRootDir()
        // Copies the first count stub segments into task_<id> under the temp root as segment_0.ts,
        // segment_1.ts and so on, and returns that folder.
        fun segments(id: Long, count: Int) = File(tempRoot, "task_$id").apply {
            mkdirs()
            (0 until count).forEach { File("stubs/data/media/hls/a/seg$it.ts").copyTo(File(this, "segment_$it.ts")) }
        }

        val finished = task("第1集", DownloadStatus.COMPLETED)
        val finishedDir = segments(finished, 1)
        // A paused task keeps its whole segments for the resume, not the one cut off half-written.
        val pausedDir = segments(task("第3集", DownloadStatus.PAUSED), 1).also { File(it, "segment_1.ts.tmp").writeText("half") }
        val junk = File(tempRoot, "leftover").apply { mkdirs() }

        // An old download: a local playlist beside its segments, recorded as the task's file; and one whose playlist is gone.
        val legacy = File(app.filesDir, "legacy/3").apply { mkdirs() }
        File("stubs/data/media/hls/a").listFiles()!!.forEach { it.copyTo(File(legacy, it.name)) }
        val old = task("第4集", DownloadStatus.COMPLETED)
        val oldGone = task("第5集", DownloadStatus.COMPLETED)
        runBlocking {
            app.downloadRepository.updateCompleted(old, File(legacy, "index.m3u8").path)
            app.downloadRepository.updateCompleted(oldGone, File(app.filesDir, "legacy/0/index.m3u8").path)
        }

        // Merges cut off: every segment on disk; one segment short; nothing left on disk.
        val playlist = File("stubs/data/media/hls/a/index.m3u8").readText().replace(Regex("seg(\\d+)\\.ts"), "segment_$1.ts")
        fun merging(episode: String, count: Int) = task(episode, DownloadStatus.MERGING).also { id ->
            val dir = if (count == 0) File(tempRoot, "task_$id")
                else segments(id, count).also { File(it, M3U8DownloadManager.LOCAL_PLAYLIST_NAME).writeText(playlist) }
            runBlocking { app.downloadRepository.updateTempDirPath(id, dir.path) }
        }
        val merging = merging("第2集", 3)
        val partial = merging("第6集", 2)
        val gone = merging("第7集", 0)

        // Housekeeping runs on its own delay after start-up, so the test polls every 100 ms for up
        // to 30 s until none of the three tasks is still MERGING.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end &&
            listOf(merging, partial, gone).any { runBlocking { dao.getById(it)!!.status } == DownloadStatus.MERGING }) {
            Thread.sleep(100)
        }

        val merged = runBlocking { dao.getById(merging)!! }
        // The task's error message is the assertion message, so a failed merge reports its own
        // reason.
        assertEquals(merged.errorMessage, DownloadStatus.COMPLETED, merged.status)
        assertTrue(File(merged.localPath!!).length() > 0)
        // Two of the three segments are on disk, so the task goes back to PAUSED with progress 2
        // of 3 in whole percent: 66.
        runBlocking { dao.getById(partial)!! }.let { assertEquals(DownloadStatus.PAUSED to 66, it.status to it.progress) }
        assertEquals(DownloadError.ERROR_MERGE_FAILED, runBlocking { dao.getById(gone)!! }.errorCode)
        assertFalse(finishedDir.exists())
        // Only the whole segment stays; the half-written .tmp file is removed.
        assertEquals(listOf("segment_0.ts"), pausedDir.list()!!.toList())
        assertFalse(junk.exists())

        val migrated = runBlocking { dao.getById(old)!! }
        // The old playlist download is rebuilt as one file at the engine's own output path for vod
        // 3, this episode and source "hls", and the legacy folder is deleted.
        assertEquals(engine.generateOutputFile(3, "第4集", "hls").path, migrated.localPath)
        assertTrue(File(migrated.localPath!!).length() > 0)
        assertFalse(legacy.exists())
        // When the recorded playlist no longer exists, the task's local path is cleared rather
        // than migrated.
        assertEquals(null, runBlocking { dao.getById(oldGone)!! }.localPath)
    }
}
