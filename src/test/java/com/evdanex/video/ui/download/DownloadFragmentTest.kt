/*
 * Seeds the Room download table through the DAO and hosts DownloadFragment in a bare
 * FragmentActivity. It checks that tasks are grouped into one row per video and that a batch
 * delete removes the chosen video's rows, files and service work. The database is the app's
 * singleton; the @After step closes it and clears its INSTANCE field so the next test opens a new
 * one. The list fills from the database off the main thread, so waitFor alternates looper idling
 * with short sleeps until the expected size appears.
 */
package com.evdanex.video.ui.download

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import kotlinx.coroutines.flow.first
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DownloadFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The DAO belongs to the same singleton that close() tears down, so it is used only within one
     * test.
     */
    private val dao = AppDatabase.getDatabase(app).downloadTaskDao()

    @After
    fun close() {
        AppDatabase.getDatabase(app).close()
        // Nulling the static INSTANCE by reflection makes the next getDatabase call build a new
        // database instead of returning the closed one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Returns quietly once ten seconds pass, so the assertion that follows reports the mismatch.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Source fields are fixed and only the id, names and status vary; the URL embeds the video id,
     * e.g. 10 gives .../hls/10/index.m3u8.
     */
    private fun task(vodId: Int, name: String, episode: String, status: Int) = DownloadTaskEntity(
        vodId = vodId, vodName = name, vodPic = null, episodeName = episode,
        episodeUrl = "https://media.example/hls/$vodId/index.m3u8", playSourceId = "1", playSourceName = "线路1",
        status = status
    )

    @Test
    fun tasksAreListedByVideoAndABatchDeleteRemovesTheSelectedVideo() {
        val video = java.io.File(app.filesDir, "长河_第1集.mp4").apply { writeText("mp4") }
        // A real file and a segment directory are created and attached only to the failed task of
        // video 20, so the delete can be checked on disk.
        val parts = java.io.File(app.cacheDir, "parts_20").apply { mkdirs(); resolve("0.ts").writeText("ts") }
        // runBlocking yields the last insert's result, which is kept as the failed task's id for
        // the cancel-intent check.
        val failedTaskId = runBlocking {
            dao.insert(task(10, "山海", "第1集", DownloadStatus.COMPLETED))
            dao.insert(task(10, "山海", "第2集", DownloadStatus.PAUSED))
            dao.insert(task(20, "长河", "第1集", DownloadStatus.FAILED).copy(localPath = video.path, tempDirPath = parts.path))
        }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its RecyclerView exists on the next
        // line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, DownloadFragment()).commitNow()
        val list = activity.findViewById<RecyclerView>(R.id.rv_downloads)
        val adapter = list.adapter as DownloadVodAdapter
        waitFor { adapter.currentList.size == 2 }

        // One row per video; a failed episode ranks its video before a paused one.
        assertEquals(listOf(20, 10), adapter.currentList.map { it.vodId })
        assertEquals(DownloadVodInfo.STATUS_FAILED, adapter.currentList[0].status)
        assertEquals(DownloadVodInfo.STATUS_PAUSED, adapter.currentList[1].status)
        // Video 10 has one completed and one paused episode, so downloadedEpisodes counts only the
        // completed one: 1.
        assertEquals(1, adapter.currentList[1].downloadedEpisodes)

        // Measuring and laying out gives the list a size, so view holders exist for the lookup.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // A long press enters selection mode with that row's video id selected and shows the batch
        // bar.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.batch_operation_bar).visibility)
        assertEquals(setOf(20), adapter.getSelectedItems())

        activity.findViewById<View>(R.id.btn_delete_selected).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Deletion completes asynchronously, so the list is polled again until one video remains.
        waitFor { adapter.currentList.size == 1 }
        assertEquals(listOf(10), adapter.currentList.map { it.vodId })
        assertTrue(runBlocking { dao.getByVodId(20).first() }.isEmpty())
        // The dialog deletes the video's downloads: its file and its partial segments go too.
        assertEquals(false to false, video.exists() to parts.exists())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.batch_operation_bar).visibility)
        // The service is told to stop the deleted video's episode before its rows go.
        val cancel = shadowOf(activity).allStartedServices.single { it.action == "action_cancel_download" }
        // The cancel intent must carry the id returned when the failed task was inserted.
        assertEquals(failedTaskId, cancel.getLongExtra("extra_task_id", 0))
    }
}
