/*
 * Posts one runnable on the main looper and keeps the planned end time in elapsed-realtime
 * milliseconds, so the remaining time can be read back. start, cancel and the runnable itself keep
 * the running flag in step with whether that runnable is pending.
 */
package com.evdanex.video.ui.radio

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * 睡眠定时器：start(minutes) 后到时调用 onFinish（在主线程）；再次 start 会重新计时。
 */
class SleepTimerManager(private val onFinish: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private var endTime = 0L
    private var running = false

    private val finishRunnable = Runnable {
        running = false
        onFinish()
    }

    fun start(minutes: Int) {
        handler.removeCallbacks(finishRunnable)
        // Multiplied as a Long, so 90 minutes gives 5,400,000 ms.
        val durationMs = minutes * 60_000L
        endTime = SystemClock.elapsedRealtime() + durationMs
        running = true
        handler.postDelayed(finishRunnable, durationMs)
    }

    fun cancel() {
        handler.removeCallbacks(finishRunnable)
        running = false
    }

    fun isRunning(): Boolean = running

    /**
     * Clamped to zero so the getters never go negative. For example, 125,500 ms left gives 2
     * minutes and 5 seconds from the two getters below.
     */
    private fun remainingMs(): Long =
        if (running) (endTime - SystemClock.elapsedRealtime()).coerceAtLeast(0) else 0

    /** 剩余的整分钟数 */
    fun getRemainingMinutes(): Int = (remainingMs() / 60_000).toInt()

    /** 剩余时间除去整分钟后的秒数（0–59） */
    fun getRemainingSeconds(): Int = ((remainingMs() / 1000) % 60).toInt()
}
