/*
 * Seeds two episodes of one series into the app database: a completed one with a real local file,
 * and a failed one with progress and retries used up. It then opens the per-series detail screen
 * for that series id and drives its rows. Retrying the failed row must reset its progress, retry
 * count and status to pending, and start the download service with the task id and playlist
 * address. Playing the completed row must open the player offline on the stored path. The @After
 * step closes the database and clears its cached INSTANCE by reflection, so the next test builds a
 * fresh database rather than reusing a closed one.
 */
package com.evdanex.video.ui.download

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTaskDetailActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Comes from the same getDatabase instance that close() shuts after each test.
     */
    private val dao = AppDatabase.getDatabase(app).downloadTaskDao()

    @After
    fun close() {
        AppDatabase.getDatabase(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Turns the main looper every 20 ms until the condition holds or 10 seconds of wall time pass;
     * on timeout it just returns and the assertion that follows decides the outcome.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aFailedEpisodeIsRetriedAndACompletedOnePlaysOffline() {
        // Sixteen bytes are enough for the file to exist at the path stored on the completed row.
        val done = java.io.File(app.filesDir, "第1集.mp4").apply { writeBytes(ByteArray(16)) }
        // runBlocking yields its last expression, so failedId is the id returned by the second
        // insert, the FAILED episode.
        val failedId = runBlocking {
            dao.insert(DownloadTaskEntity(vodId = 10, vodName = "山海", vodPic = null, episodeName = "第1集",
                episodeUrl = "https://media.example/hls/10/1.m3u8", playSourceId = "1", playSourceName = "线路1",
                status = DownloadStatus.COMPLETED, progress = 100, localPath = done.path))
            dao.insert(DownloadTaskEntity(vodId = 10, vodName = "山海", vodPic = null, episodeName = "第2集",
                episodeUrl = "https://media.example/hls/10/2.m3u8", playSourceId = "1", playSourceName = "线路1",
                status = DownloadStatus.FAILED, progress = 40, retryCount = 3))
        }
        val intent = Intent(app, DownloadTaskDetailActivity::class.java)
            .putExtra("vod_id", 10).putExtra("vod_name", "山海")
        val activity = Robolectric.buildActivity(DownloadTaskDetailActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_tasks)
        waitFor { list.adapter!!.itemCount == 2 }
        // Measuring with spec 0 (unspecified) and laying out on 1080×1920 binds the rows, so
        // findViewHolderForAdapterPosition can return them instead of null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)

        // Position 1 is the second inserted row, the failed episode; position 0 is the completed
        // one.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btn_retry).performClick()
        // Only intents carrying the download-start action count, and single() below proves the
        // retry sent exactly one.
        fun starts() = shadowOf(activity).allStartedServices.filter { it.action == "action_start_download" }
        waitFor { starts().isNotEmpty() }
        val retried = runBlocking { dao.getById(failedId) }!!
        assertEquals(0, retried.progress)
        assertEquals(0, retried.retryCount)
        assertEquals(DownloadStatus.PENDING, retried.status)
        val start = starts().single()
        assertEquals(failedId, start.getLongExtra("extra_task_id", 0))
        assertEquals("https://media.example/hls/10/2.m3u8", start.getStringExtra("extra_m3u8_url"))

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_play).performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertTrue(play.getBooleanExtra("is_offline", false))
        assertEquals(done.path, play.getStringExtra("local_video_path"))
    }
}
