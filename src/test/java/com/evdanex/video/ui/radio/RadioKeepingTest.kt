/*
 * Checks the radio feature's kept state and its timing: favourites, play history, search history,
 * the sleep timer, mirror failover in RadioApiClient and the day grouping of history rows.
 * Persistence is proved by writing through one manager instance and reading through a new one, so
 * nothing can come from in-memory state. Timer tests advance Robolectric's main-looper clock
 * instead of waiting in real time. The failover tests run the suspend call inside runBlocking.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evdanex.video.R
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RadioKeepingTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Station n gets uuid-n and a stream URL ending in n.mp3, so order and identity can be read
     * back from either field.
     */
    private fun station(n: Int) = RadioStation(
        stationuuid = "uuid-$n", name = "电台 $n", resolvedUrl = "http://streams.example/$n.mp3"
    )

    @Test
    fun favouritesSurviveARestartWithoutDuplicates() {
        val first = RadioFavoritesManager(context)
        first.addFavorite(station(1))
        first.addFavorite(station(2))
        // Adding station 1 again must not create a second entry, so two favourites remain in
        // insertion order.
        first.addFavorite(station(1))

        // A fresh manager can only see what was persisted.
        val again = RadioFavoritesManager(context)
        assertEquals(listOf("uuid-1", "uuid-2"), again.getFavorites().map { it.stationuuid })
        assertEquals("http://streams.example/2.mp3", again.getFavorites()[1].resolvedUrl)

        again.removeFavorite("uuid-1")
        assertFalse(RadioFavoritesManager(context).isFavorite("uuid-1"))
        assertTrue(RadioFavoritesManager(context).isFavorite("uuid-2"))
    }

    @Test
    fun historyPutsARepeatFirstAndKeepsTheNewestHundred() {
        val history = RadioHistoryManager(context)
        (1..101).forEach { history.addToHistory(station(it)) }
        // After 101 adds, the cap of 100 has dropped uuid-1. Re-adding station 50 moves it to the
        // front, so the list starts uuid-50, uuid-101, uuid-100 and holds uuid-50 once.
        history.addToHistory(station(50))

        val kept = RadioHistoryManager(context).getHistory().map { it.station.stationuuid }
        assertEquals(100, kept.size)
        assertEquals(listOf("uuid-50", "uuid-101", "uuid-100"), kept.take(3))
        assertEquals(1, kept.count { it == "uuid-50" })
        assertFalse("the oldest entry is dropped", "uuid-1" in kept)
    }

    @Test
    fun historyStoredAsPlainStationsIsMigrated() {
        // Seeds the old format, a plain station array without timestamps, straight into the
        // radio_history preferences. commit writes synchronously, so the next read sees it.
        context.getSharedPreferences("radio_history", Context.MODE_PRIVATE).edit()
            .putString("history", """[{"stationuuid":"old-1","name":"旧电台","url_resolved":"http://s.example/a"}]""")
            .commit()

        val entries = RadioHistoryManager(context).getHistory()
        assertEquals("old-1", entries.single().station.stationuuid)
        assertEquals("http://s.example/a", entries.single().station.resolvedUrl)
        // Written back in the new form, so the next read needs no migration.
        assertTrue(context.getSharedPreferences("radio_history", Context.MODE_PRIVATE)
            .getString("history", "")!!.contains("\"timestamp\""))
    }

    @Test
    fun searchHistoryKeepsTheTenNewestDistinctKeywords() {
        val searches = SearchHistoryManager(context)
        (1..11).forEach { searches.add("k$it") }
        // Eleven adds leave k2 to k11 once the cap of ten drops k1. Repeating k5 moves it to the
        // front without a duplicate.
        searches.add("k5")
        // A whitespace-only keyword is ignored, so the list stays at ten and still starts with k5.
        searches.add("  ")

        val kept = SearchHistoryManager(context).get()
        assertEquals(10, kept.size)
        assertEquals(listOf("k5", "k11", "k10"), kept.take(3))
        assertFalse("k1" in kept)

        // Removing k11 moves k10 up behind k5.
        searches.remove("k11")
        assertEquals(listOf("k5", "k10"), searches.get().take(2))
        searches.clear()
        assertTrue(searches.get().isEmpty())
    }

    @Test
    fun sleepTimerSetOnTheSettingsScreenCountsDownAndEndsOnce() {
        val screen = Robolectric.buildActivity(RadioSettingsActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.tv_timer_status)
        // The 15-minute button starts the timer and shows one toast.
        screen.findViewById<View>(R.id.btn_timer_15).performClick()
        // 61 s of looper time takes 15:00 down to 13:59, the status text checked next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("定时器剩余: 13分59秒", status.text.toString())
        assertEquals(1, ShadowToast.shownToastCount())

        // Another 15 minutes runs past the end. The finish toast must appear exactly once, making
        // two toasts in all, and the status resets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals("睡眠定时已结束", ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("未设置定时器", status.text.toString())
    }

    @Test
    fun cancelledSleepTimerNeverFires() {
        var finished = 0
        val timer = SleepTimerManager { finished++ }
        // A 1-minute timer is cancelled, then 2 minutes of looper time pass. Any callback still
        // scheduled would have run and raised finished.
        timer.start(1)
        timer.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(0, finished)
        assertFalse(timer.isRunning())
    }

    @Test
    fun failoverMovesOnToTheNextMirrorAndKeepsIt() = runBlocking {
        val tried = mutableListOf<RadioApiService>()
        // The block fails on its first mirror only, so withFailover must retry with a different
        // RadioApiService and return the second result.
        val result = RadioApiClient.withFailover { api ->
            tried.add(api)
            if (tried.size == 1) throw IOException("mirror down")
            "ok"
        }
        assertEquals("ok", result)
        assertEquals(2, tried.size)
        assertTrue(tried[0] !== tried[1])

        // The mirror that answered is tried first next time.
        var next: RadioApiService? = null
        // The mirror that succeeded is handed to the next call first.
        RadioApiClient.withFailover { api -> next = api }
        assertSame(tried[1], next)
    }

    @Test
    fun failoverThrowsTheLastErrorWhenEveryMirrorFails() = runBlocking {
        var calls = 0
        try {
            // Every mirror throws. Three calls mean three mirrors were tried, and the error
            // rethrown is the one from the last.
            RadioApiClient.withFailover<Unit> { calls++; throw IOException("down $calls") }
            fail("expected an error")
        } catch (e: IOException) {
            assertEquals(3, calls)
            assertEquals("down 3", e.message)
        }
    }

    @Test
    fun historyIsGroupedUnderDayHeaders() {
        // Calendar months count from zero, so the month argument 11 appears as 12 in the expected
        // header.
        val now = java.util.Calendar.getInstance().apply { set(2026, 11, 14, 20, 0) }.timeInMillis
        val hour = 3_600_000L
        val entries = listOf(
            HistoryEntry(station(1), now - hour),
            HistoryEntry(station(2), now - 2 * hour),
            HistoryEntry(station(3), now - 24 * hour),
            HistoryEntry(station(4), now - 72 * hour)
        )
        // Entries 1 and 2 fall on the same day, 3 on the previous day and 4 three days back. That
        // gives three headers plus four station rows, seven rows in all.
        val rows = HistoryActivity.groupByDay(entries, now)
        val titles = rows.filterIsInstance<HistoryActivity.Row.Header>().map { it.title }
        assertEquals(listOf("今天", "昨天", "2026-12-11"), titles)
        assertEquals(7, rows.size)
    }
}
