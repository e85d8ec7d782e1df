/*
 * Follows one download end to end on a launched app: it opens video 5 from the home feed, picks
 * the second episode in the player's dialog, and runs DownloadService with the intent the app
 * queued. It waits until the Room task is complete. The same database then feeds the phone
 * downloads tab, the task detail screen and offline playback, a settings change is checked against
 * the engine's concurrency limit, and TvDownloadFragment is hosted in TvMainActivity. Robolectric
 * does not launch started activities or services by itself, so each hop is rebuilt from the
 * recorded intent, and settle polls between steps.
 */
package com.evdanex.video.ui.download

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.adapter.VodGridAdapter
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.download.DownloadNotificationManager
import com.evdanex.video.host.AppHost
import com.evdanex.video.service.DownloadService
import com.evdanex.video.ui.player.EpisodeSelectDialog
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.ui.tv.TvMainActivity
import com.evdanex.video.ui.tv.fragment.TvDownloadFragment
import com.evdanex.video.utils.M3U8DownloadManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * From the launcher: a video of the home feed → the player → 下载 → one episode picked → DownloadService
 * downloads it from the media stand-in and merges it (ffmpeg) → the downloads tab lists it → its task
 * detail → offline play; the TV downloads list shows the same; the user tab's download settings reach the engine.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadFromStartTest {

    /**
     * Each round sleeps 50 ms of real time for background work, then advances the main looper by
     * 50 ms; passing the limit throws an AssertionError rather than returning.
     */
    private fun settle(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not reached in ${timeoutMs}ms")
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Lays the list out on a 1080x4000 canvas before each lookup, so the requested position has a
     * bound view holder if it fits.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(0, 0); layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun anEpisodePickedInThePlayerDownloadsIsListedAndPlaysOffline() {
        val app = RuntimeEnvironment.getApplication() as App
        val main = AppHost.launch(tv = false, seconds = 4)
        val feed = main.findViewById<RecyclerView>(R.id.rv_recommend)
        // Waits for video 5 to appear, then finds its row by index, since its place in the feed is
        // not fixed.
        settle { (feed.adapter as VodGridAdapter).currentList.any { it.id == 5 } }
        feed.row((feed.adapter as VodGridAdapter).currentList.indexOfFirst { it.id == 5 }).performClick()

        // The player is built from the intent the feed click recorded.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle { (player.binding.rvEpisodes.adapter?.itemCount ?: 0) > 0 }
        player.binding.btnDownload.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = (player.supportFragmentManager.findFragmentByTag("episode_select") as EpisodeSelectDialog).requireView()
        // Row 1 is the second episode, which the episodeName assertion below expects.
        picker.findViewById<RecyclerView>(R.id.rv_episodes).row(1).findViewById<View>(R.id.btn_episode).performClick()
        picker.findViewById<View>(R.id.btn_confirm_download).performClick()
        var start: Intent? = null
        // The loop keeps the first matching start intent in start once the application's shadow
        // records it.
        settle { shadowOf(app).allStartedServices.find { it.action == DownloadService.ACTION_START_DOWNLOAD }?.also { start = it } != null }
        // DownloadService runs only here: create, then one start command with startId 1 that
        // delivers the captured intent.
        Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)

        val dao = app.database.downloadTaskDao()
        val taskId = start!!.getLongExtra(DownloadService.EXTRA_TASK_ID, 0)
        // Completion needs both the task status and a downloaded-video row for video 5, so the
        // loop waits for both writes.
        settle { runBlocking { dao.getById(taskId)!!.status == DownloadStatus.COMPLETED && app.database.downloadedVodDao().getByVodId(5) != null } }
        val task = runBlocking { dao.getById(taskId)!! }
        assertEquals("第2集" to "https://media.example/hls/b/index.m3u8", task.episodeName to task.episodeUrl)
        // The three source segments are read from the stubs directory; the merged file must lie
        // between half and all of their total, e.g. 9000 bytes of segments allow 4500 to 9000.
        val segments = (0..2).sumOf { File("stubs/data/media/hls/b/seg$it.ts").length() }
        assertTrue(File(task.localPath!!).length() in (segments / 2)..segments)

        // The downloads tab lists the video as completed; its detail plays the episode offline.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_download
        shadowOf(Looper.getMainLooper()).idle()
        val downloads = main.findViewById<RecyclerView>(R.id.rv_downloads)
        settle { (downloads.adapter as DownloadVodAdapter).currentList.any { it.vodId == 5 } }
        // single() also requires that this video is the only one listed.
        val listed = (downloads.adapter as DownloadVodAdapter).currentList.single()
        // One completed episode gives status completed, one downloaded episode and 100 overall
        // progress.
        assertEquals(listOf(DownloadVodInfo.STATUS_COMPLETED, 1, 100), listOf(listed.status, listed.downloadedEpisodes, listed.overallProgress))
        downloads.row(0).performClick()
        val detail = Robolectric.buildActivity(DownloadTaskDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val tasks = detail.findViewById<RecyclerView>(R.id.rv_tasks)
        settle { tasks.adapter!!.itemCount == 1 }
        // The row's play button starts PlayerActivity, whose currentPlayUrl must be the task's
        // local file path.
        tasks.row(0).findViewById<View>(R.id.btn_play).performClick()
        val offline = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        assertEquals(task.localPath, offline.currentPlayUrl)
        // The stored description is the API's HTML; the offline player shows its text only.
        settle { offline.binding.tvContent.text.isNotEmpty() }
        assertEquals("长安城中的权谋与江湖。", offline.binding.tvContent.text.toString())
        // A player instance must exist even when playing a local file.
        assertNotNull(offline.playManager.player)

        // The user tab's download settings take effect in the running engine.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_user
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.layout_download_settings).performClick()
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        // Slider progress 4 must yield a limit of 5, one above the progress value.
        settings.findViewById<SeekBar>(R.id.seekbar_downloads)!!.progress = 4
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The engine is fetched through getInstance, and it must report the limit saved by the
        // dialog.
        val engine = M3U8DownloadManager.getInstance(app, app.downloadRepository, DownloadNotificationManager(app))
        assertEquals(5, engine.getMaxConcurrentDownloads())

        // The TV downloads list shows the same video (no TV screen hosts it: it is put where TvMainActivity puts its tabs).
        val tv = AppHost.launch(tv = true, seconds = 3) as TvMainActivity
        // commitNow replaces the current tab synchronously, so rv_downloads can be found at once.
        tv.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, TvDownloadFragment()).commitNow()
        val tvList = tv.findViewById<RecyclerView>(R.id.rv_downloads)
        settle { (tvList.adapter as DownloadVodAdapter).currentList.any { it.vodId == 5 } }
        assertEquals(DownloadVodInfo.STATUS_COMPLETED, (tvList.adapter as DownloadVodAdapter).currentList.single().status)
        tvList.row(0).performClick()
        // A TV row click opens the same DownloadTaskDetailActivity as the phone list.
        assertEquals(DownloadTaskDetailActivity::class.java.name, shadowOf(tv).nextStartedActivity.component!!.className)
    }
}
