package com.evdanex.video.music.download

import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.MusicBrType
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 从专辑页下载一首酷我歌曲的无损音质（下载格式默认只收 FLAC；本机的酷我替身服务与 media.example）：任务以完成告终，音频文件落在下载目录。
 */
@RunWith(RobolectricTestRunner::class)
class KuwoDownloadTest {

    @Test
    fun aKuwoSongDownloadsToCompleted() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val music = KwSearchHandler.queryAlbumById("2003").musics.first { it.name == "落日" }
        val manager = MusicDownloadManager.getInstance(context)
        val done = CompletableFuture<String>()
        manager.addListener(object : DownloadProgressListener {
            override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {}
            override fun onCompleted(taskId: Long, localPath: String) { done.complete(localPath) }
            override fun onFailed(taskId: Long, error: String) { done.completeExceptionally(AssertionError(error)) }
            override fun onPaused(taskId: Long) {}
            override fun onCancelled(taskId: Long) {}
        })

        val taskId = manager.addDownloadTask(music, MusicBrType.FLAC)
        manager.startDownload(taskId)
        val file = File(done.get(30, TimeUnit.SECONDS))

        assertEquals("落日 - 周远.flac", file.name)
        assertTrue(file.length() > 10_000)
        val task = AppDatabase.getDatabase(context).musicDownloadTaskDao().getById(taskId)!!
        assertEquals(MusicDownloadStatus.COMPLETED, task.status)
        assertEquals(file.absolutePath, task.localPath)
    }
}
