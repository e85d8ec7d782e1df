package com.evdanex.video.host

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/**
 * Turns the main looper, with real time passing and its clock moving on, until [actual] gives [expected]: the read
 * waits for what the code reports, not for a fixed time that a loaded machine outlasts. Fails with the last value
 * after [seconds] (a value that can't be read yet counts as not there).
 */
fun <T> assertSettles(expected: T, seconds: Int = 30, actual: () -> T) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (runCatching(actual).getOrNull() != expected && System.currentTimeMillis() < end) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    assertEquals(expected, actual())
}
