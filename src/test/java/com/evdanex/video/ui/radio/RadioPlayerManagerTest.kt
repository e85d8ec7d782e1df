/*
 * Plays real audio through the process-wide RadioPlayerManager and records what its listener
 * reports. A generated WAV file serves as the station's stream, and play() is called on it.
 * runUntil then advances the main looper while the player's background threads catch up, until the
 * expected event is recorded. The @After hook releases the shared manager, so a player left by one
 * test cannot emit events into the next.
 */
package com.evdanex.video.ui.radio

import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioPlayerManagerTest {

    /**
     * A getter, so each use asks getInstance for the shared manager again.
     */
    private val manager get() = RadioPlayerManager.getInstance(RuntimeEnvironment.getApplication())
    private val events = mutableListOf<String>()
    /**
     * Turns each callback into a string, so the exact sequence can be compared as a list.
     */
    private val listener = object : RadioPlayerManager.RadioPlayerListener {
        override fun onStateChanged(isPlaying: Boolean, station: RadioStation?) { events.add("state $isPlaying ${station?.name}") }
        override fun onError(error: String) { events.add("error $error") }
        override fun onLoadingChanged(isLoading: Boolean) { events.add("loading $isLoading") }
    }

    @After
    fun release() {
        manager.release()
    }

    /** A mono 16-bit PCM WAV tone, the simplest stream the player decodes without a codec. */
    private fun wavFile(seconds: Int): File {
        val rate = 8000
        // Mono 16-bit audio takes 2 bytes per sample, so 60 s at 8000 Hz is 960 000 data bytes.
        val bytes = rate * seconds * 2
        val b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes: the 44-byte header minus 8 is 36,
        // plus the data.
        b.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
        // The fmt fields in order: PCM format 1, one channel, the sample rate, a byte rate of rate
        // × 2, block align 2 and 16 bits per sample.
        b.putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(bytes)
        // A sine of amplitude 8000 stays well inside the Short range of ±32767.
        for (i in 0 until rate * seconds) b.putShort((Math.sin(i * 0.3) * 8000).toInt().toShort())
        return File.createTempFile("station", ".wav").apply { writeBytes(b.array()); deleteOnExit() }
    }

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Moves Robolectric's clock 50 ms per pass and sleeps for real, so player threads can
            // post their callbacks. It gives up after 15 s of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun playingAStationReachesPlayingOnItsStreamAndStopClearsIt() {
        manager.addListener(listener)
        // Registered twice on purpose. A doubled listener would show up as repeated entries in the
        // exact first four events checked below.
        manager.addListener(listener)
        val station = RadioStation(stationuuid = "s1", name = "测试电台", resolvedUrl = wavFile(60).toURI().toString())

        manager.play(station)
        // play sets loading synchronously, before any looper pass.
        assertTrue(manager.isLoading)
        // Under Robolectric the stream plays through in an instant, so what the player reports is read from the
        // listener: ready (loading false), then playing on the stream
        runUntil { "loading false" in events }

        assertEquals(listOf("loading true", "state true 测试电台", "loading false", "state true 测试电台"), events.take(4))
        assertEquals("s1", manager.currentStation?.stationuuid)

        manager.stop()
        assertNull(manager.currentStation)
        assertEquals("state false null", events.last())
    }

    @Test
    fun aStreamThatFailsReportsAnErrorAndKeepsTheStation() {
        manager.addListener(listener)
        // A file URI to a path that does not exist makes the load fail.
        val station = RadioStation(stationuuid = "bad", name = "坏电台", resolvedUrl = File("/nonexistent/stream.mp3").toURI().toString())

        manager.play(station)
        runUntil { events.any { it.startsWith("error") } }

        assertTrue(events.contains("error 播放失败，请尝试切换电台"))
        assertFalse(manager.isLoading)
        // The failed station stays current and loading is cleared.
        assertEquals("bad", manager.currentStation?.stationuuid)
    }
}
