/*
 * Polls actual through ToolsFromStartTest.settleUntil until it equals expected or the given
 * seconds pass, treating a read that throws as null. It then reads once more outside runCatching,
 * so a timeout fails with the last value or its exception.
 */
package com.evdanex.video.host

import com.evdanex.video.ui.tools.ToolsFromStartTest
import org.junit.Assert.assertEquals

/**
 * Turns the main looper ([ToolsFromStartTest.settleUntil]: real time passing, its clock moving on) until [actual]
 * gives [expected]: the read waits for what the code reports, not for a fixed time that a loaded machine outlasts.
 * Fails with the last value after [seconds] (a value that can't be read yet counts as not there).
 */
fun <T> assertSettles(expected: T, seconds: Int = 30, actual: () -> T) {
    // With a null expected value, a read that throws already counts as settled.
    ToolsFromStartTest.settleUntil(seconds) { runCatching(actual).getOrNull() == expected }
    assertEquals(expected, actual())
}
