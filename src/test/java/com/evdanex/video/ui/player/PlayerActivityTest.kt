/*
 * Robolectric tests of PlayerActivity, each built from an explicit intent whose extras (vod_id,
 * vod_name, is_offline, local_video_path) choose online or offline mode. Online tests poll the
 * main looper while API responses arrive on other threads, then read the activity's exposed state:
 * binding views, currentPlayUrl, the source and episode indices and playManager. Offline tests
 * need no network, so a single idle is enough before asserting. The last three tests call
 * PlayerActivity's companion functions directly, with no activity.
 */
package com.evdanex.video.ui.player

import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.model.PlaySource
import com.evdanex.video.data.model.PlaySourceUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * The block adds the extras to an intent aimed at PlayerActivity.
     */
    private fun intent(block: Intent.() -> Unit) =
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).apply(block)

    /** Runs the main looper until [done] holds; the API calls finish on OkHttp's threads. */
    private fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // Idles first and checks after, so done sees what the idle just ran; on timeout it returns
        // silently and the assertions that follow report the failure.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun startedWithVodId_showsTheSourcesAndEpisodesFromTheApi_andPlaysTheFirstEpisode() {
        // Video 5 of the stand-in has two sources (m3u8, mp4) of three episodes each.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent {
            putExtra("vod_id", 5)
            putExtra("vod_name", "长安风云")
        }).setup()
        val activity = controller.get()
        // The adapter can still be null before the API answers, hence the ?: 0.
        idleUntil { (activity.binding.rvEpisodes.adapter?.itemCount ?: 0) > 0 }

        // This cast throws if the episode list ever gets a different adapter type.
        val adapter = activity.binding.rvEpisodes.adapter as PlayerActivity.EpisodeAdapter
        assertEquals(listOf("第1集", "第2集", "第3集"), adapter.episodes.map { it.name })
        assertEquals(2, activity.binding.tabLayoutSources.tabCount)
        assertEquals("https://media.example/hls/a/index.m3u8", activity.currentPlayUrl)
        assertEquals(0, activity.currentEpisodeIndex)
        // A created player shows playback of the first episode began.
        assertNotNull(activity.playManager.player)

        // Switching to the second source keeps the episode and plays that source's file.
        activity.binding.tabLayoutSources.getTabAt(1)!!.select()
        // Only the URL is awaited; the source index is asserted after.
        idleUntil { activity.currentPlayUrl.endsWith(".mp4") }
        assertEquals(1, activity.currentSourceIndex)
        assertEquals("https://media.example/video/sample.mp4", activity.currentPlayUrl)
        // Switching writes the newly chosen episode to the local watch history (progress 0).
        var history: com.evdanex.video.data.db.entity.WatchHistoryEntity? = null
        // Polls the database with runBlocking on each pass until the row for video 5 exists.
        idleUntil {
            history = runBlocking { AppDatabase.getDatabase(activity).watchHistoryDao().getByVodId(5) }
            history != null
        }
        // The row names episode 1 because the switch kept index 0.
        assertEquals("第1集", history!!.episodeName)
        controller.pause().stop().destroy()
    }

    @Test
    fun comments_ofTheVideo_areListedFromTheApi() {
        // Video 1 of the stand-in has comments, one of them with a reply.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent {
            putExtra("vod_id", 1)
        }).setup().get()
        idleUntil { (activity.binding.rvComments.adapter?.itemCount ?: 0) > 0 }

        assertTrue(activity.binding.rvComments.adapter!!.itemCount > 0)
        assertEquals(View.GONE, activity.binding.tvEmpty.visibility)
    }

    @Test
    fun offlineMode_playsTheLocalFile_withoutOnlineSections() {
        // Sixteen zero bytes are enough: only the file's path and a created player are checked,
        // not decoding.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "ep1.mp4")
        file.writeBytes(ByteArray(16))
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent {
            putExtra("vod_id", 5)
            putExtra("vod_name", "长安风云 - 第1集")
            putExtra("is_offline", true)
            putExtra("local_video_path", file.absolutePath)
        }).setup().get()
        // One idle is enough because offline mode makes no API calls.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(file.absolutePath, activity.currentPlayUrl)
        assertNotNull(activity.playManager.player)
        assertEquals(View.GONE, activity.binding.layoutCommentsSection.visibility)
        assertEquals(View.GONE, activity.binding.layoutSourceSection.visibility)
        // No dialog shows when the file exists, unlike the missing-file case below.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun offlineMode_missingFile_offersToDownloadAgain() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent {
            putExtra("vod_id", 5)
            putExtra("is_offline", true)
            putExtra("local_video_path", "/nonexistent/ep1.mp4")
        }).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // No player is created for a path that does not exist.
        assertNull(activity.playManager.player)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        // The positive button offers to download again.
        assertEquals("重新下载", dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun theDownloadSheet_closesWhenTheActivityIsRecreatedWithIt() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent { putExtra("vod_id", 5) }).setup()
        // Episodes must have loaded before the download button is pressed.
        idleUntil { (controller.get().binding.rvEpisodes.adapter?.itemCount ?: 0) > 0 }
        controller.get().binding.btnDownload.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The sheet is found by its fragment tag, episode_select.
        assertNotNull(controller.get().supportFragmentManager.findFragmentByTag("episode_select"))

        // A change the activity doesn't handle itself (e.g. the night mode) recreates it from its saved state.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation the restored sheet is gone.
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("episode_select"))
        controller.pause().stop().destroy()
    }

    @Test
    fun sourceSwitch_keepsTheEpisodeOnlyWhenTheNewSourceHasIt() {
        // Index 2 exists among 3 episodes, so it is kept; among 2 it does not, so the result falls
        // back to 0.
        assertEquals(2, PlayerActivity.selectEpisodeIndexForSourceSwitch(2, 3))
        assertEquals(0, PlayerActivity.selectEpisodeIndexForSourceSwitch(2, 2))
    }

    @Test
    fun historyRestore_picksTheEpisodeByName_andSkipsUnstartedOrFinishedPositions() {
        val names = listOf("第1集", "第2集", "第3集")
        // 第2集 is index 1; 600,000 ms is above 5,000 and below 2,700,000 − 30,000 = 2,670,000, so
        // it is kept.
        assertEquals(1 to 600_000L, PlayerActivity.resolveHistoryRestore("第2集", 600_000L, 2_700_000L, names))
        // Under 5 s counts as not started, the last 30 s as finished: the episode stays, the position does not.
        assertEquals(2 to 0L, PlayerActivity.resolveHistoryRestore("第3集", 4_000L, 2_700_000L, names))
        // 2,680,000 is past 2,670,000, so the position resets to 0.
        assertEquals(2 to 0L, PlayerActivity.resolveHistoryRestore("第3集", 2_680_000L, 2_700_000L, names))
        // A name missing from the list yields null.
        assertNull(PlayerActivity.resolveHistoryRestore("第9集", 600_000L, 2_700_000L, names))
    }

    @Test
    fun episodesOfASource_nameBlankEpisodesByNumber_andDropEmptyUrls() {
        val source = PlaySource(
            sid = 1,
            urls = listOf(PlaySourceUrl("", "https://media.example/a.m3u8"), PlaySourceUrl("第2集", ""))
        )
        val urls = PlayerActivity.playUrlsOfSource(source)
        assertEquals(1, urls.size)
        // The blank name takes its number from its place in the list; the entry with an empty URL
        // is dropped.
        assertEquals("第1集", urls[0].name)
    }
}
