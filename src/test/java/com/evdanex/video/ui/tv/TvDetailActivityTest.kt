/*
 * Tests the TV detail screen for video id 5. start builds the screen with the vod_id extra, waits
 * until the episode list has items and lays the list out so that holders exist. One test checks
 * what an episode click sends to the TV player and writes to local history; the other checks the
 * favourite toggle in the local database.
 */
package com.evdanex.video.ui.tv

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.evdanex.video.R
import com.evdanex.video.data.local.TvLocalDatabase
import com.evdanex.video.data.model.PlaySource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvDetailActivityTest {

    /**
     * Idles the main looper and sleeps 50 ms in turn until done is true or the time runs out. On
     * timeout it returns silently, so the caller's later assertions report the failure.
     */
    private fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun start(vodId: Int): TvDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TvDetailActivity::class.java)
            .putExtra("vod_id", vodId)
        val activity = Robolectric.buildActivity(TvDetailActivity::class.java, intent).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_episodes)
        idleUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // Measuring and laying out at 1920 by 1080 makes the episode rows bind, so their view
        // holders can be fetched.
        rv.measure(0, 0)
        rv.layout(0, 0, 1920, 1080)
        return activity
    }

    @Test
    fun episodeClick_opensTvPlayerWithTheSources_andWritesLocalHistory() {
        val activity = start(5)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_episodes)
        assertEquals(3, rv.adapter!!.itemCount)

        // Position 1 is the second episode; the history label and the index checked below follow
        // from it.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.btn_episode).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TvPlayerActivity::class.java.name, started.component!!.className)
        // The intent carries the video id, the zero-based episode index and the serialized play
        // sources, two of them for this video.
        assertEquals(5, started.getIntExtra("vod_id", 0))
        assertEquals(1, started.getIntExtra("episode_index", -1))
        @Suppress("UNCHECKED_CAST")
        val sources = started.getSerializableExtra("play_sources") as List<PlaySource>
        assertEquals(2, sources.size)

        // History is read straight after the click with no idling, so the click must already have
        // written it.
        val history = TvLocalDatabase(activity).getHistoryProgress(5)
        assertNotNull(history)
        // Index 1 is stored with the second episode's label.
        assertEquals("第2集", history!!.episode)
        assertEquals(1, history.episodeIndex)
        // A video the API no longer has is a failure, not an empty video.
        assertTrue(kotlinx.coroutines.runBlocking { com.evdanex.video.App.instance.vodRepository.getVodDetail(999) }.isFailure)
    }

    @Test
    fun favouriteButton_togglesTheLocalFavourite() {
        val activity = start(5)
        val db = TvLocalDatabase(activity)
        // Each click flips the stored state, which is read back from the database without idling.
        assertFalse(db.isFavorite(5))
        activity.findViewById<android.view.View>(R.id.btn_favorite).performClick()
        assertTrue(db.isFavorite(5))
        activity.findViewById<android.view.View>(R.id.btn_favorite).performClick()
        assertFalse(db.isFavorite(5))
    }
}
