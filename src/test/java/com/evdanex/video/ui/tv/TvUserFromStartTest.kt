/*
 * Follows the TV build from launch. It declines the update dialog, favourites and plays the first
 * recommended video, and checks that the user tab's favourites and history screens list exactly
 * that video. It then checks that clearing the cache deletes a file planted in the video cache
 * folder, and that the auto-clean row flips its setting and label. Each screen is opened from the
 * intent the previous activity recorded, after its class has been checked. idleUntil advances the
 * main looper by 20 ms and sleeps 20 ms per round, for at most 15 s.
 */
package com.evdanex.video.ui.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.host.AppHost
import com.evdanex.video.ui.tv.adapter.TvVodGridAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** TV: the update offer at the start, then TvUserFragment's local favourites and history, cache and auto-clean. */
@RunWith(RobolectricTestRunner::class)
class TvUserFromStartTest {

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Starts the activity [from] asked for, as the host does. */
    private fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        // Reading the intent consumes it, so each click that opens a screen needs exactly one
        // call.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Reads the names from the adapter's list, so no layout is needed.
     */
    private fun names(list: RecyclerView) = (list.adapter as TvVodGridAdapter).currentList.map { it.name }

    @Test
    fun theUserTabListsWhatWasFavouritedAndPlayedAndClearsTheCache() {
        val main = AppHost.launch(tv = true, seconds = 4)
        // A 4096-byte file is planted in the video cache folder right after launch; its later
        // deletion is the evidence that the cache was cleared.
        val segment = File(main.cacheDir, "http_video_cache_v2/segment_0.ts").apply { writeBytes(ByteArray(4096)) }
        assertTrue(main is TvMainActivity)
        val offer = ShadowDialog.getLatestDialog()
        assertTrue(offer.isShowing)
        assertEquals("发现新版本", offer.findViewById<TextView>(R.id.tv_title).text)
        // Declining must close the offer, as asserted next.
        offer.findViewById<Button>(R.id.btn_negative).performClick()
        assertFalse(offer.isShowing)

        // A video from the home feed: favourite it and play its first episode.
        val recommended = main.findViewById<RecyclerView>(R.id.rv_recommend)
        idleUntil { (recommended.adapter?.itemCount ?: 0) > 0 }
        recommended.measure(0, 0); recommended.layout(0, 0, 1920, 1080)
        recommended.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The name comes from the same position that was clicked, so it names the video that was
        // opened.
        val name = (recommended.adapter as TvVodGridAdapter).currentList[0].name
        val detail = opened(main, TvDetailActivity::class.java)
        val episodes = detail.findViewById<RecyclerView>(R.id.rv_episodes)
        idleUntil { (episodes.adapter?.itemCount ?: 0) > 0 }
        episodes.measure(0, 0); episodes.layout(0, 0, 1920, 1080)
        detail.findViewById<View>(R.id.btn_favorite).performClick()
        // Favouriting before playing means both the favourites list and the history hold this
        // single video.
        episodes.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_episode).performClick()
        assertEquals(TvPlayerActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        main.findViewById<View>(R.id.nav_user).performClick()
        // One idle lets the tab switch show the user rows before they are clicked.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.layout_favorite).performClick()
        val favorites = opened(main, TvFavoriteActivity::class.java).findViewById<RecyclerView>(R.id.rv_favorites)
        idleUntil { names(favorites).isNotEmpty() }
        assertEquals(listOf(name), names(favorites))

        main.findViewById<View>(R.id.layout_history).performClick()
        val history = opened(main, TvWatchHistoryActivity::class.java).findViewById<RecyclerView>(R.id.rv_history)
        idleUntil { names(history).isNotEmpty() }
        // History holds the video although the player activity was never built, so the episode
        // click alone wrote it.
        assertEquals(listOf(name), names(history))

        main.findViewById<View>(R.id.layout_clear_cache).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Positive confirms the clean, and the file's disappearance is awaited in case the
        // deletion finishes after the click.
        idleUntil { !segment.exists() }
        assertFalse(segment.exists())
        // The setting is read before the click, so the test holds whichever state it starts in.
        val autoClean = DownloadSettings(main).isAutoCleanCache
        main.findViewById<View>(R.id.layout_auto_clean).performClick()
        assertEquals(!autoClean, DownloadSettings(main).isAutoCleanCache)
        // When switched off, the label is the fixed off text; when switched on, it includes the
        // clean interval in hours from the same settings.
        assertEquals(if (autoClean) "已关闭" else "已开启（${DownloadSettings(main).cacheCleanHours}小时）",
            main.findViewById<TextView>(R.id.tv_auto_clean_status).text)
    }
}
