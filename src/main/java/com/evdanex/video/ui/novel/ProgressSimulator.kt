/*
 * Shows simulated loading progress on a bar and a percentage label, with every view change made
 * from a main-looper Handler. start resets the counter and steps it by 8 every 300 ms up to a cap
 * of 90. stop hides the bar at once and shows 100%, then hides the label 300 ms later, while
 * cancel only drops the pending callbacks.
 */
package com.evdanex.video.ui.novel

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

class ProgressSimulator(
    private val progressBar: ProgressBar,
    private val textView: TextView
) {
    private val handler = Handler(Looper.getMainLooper())
    private var percent = 0
    private var stepRunnable: Runnable? = null
    private val hideRunnable = Runnable { textView.visibility = View.GONE }

    fun start() {
        // Pending callbacks from an earlier run are removed first, so a restart cannot leave two
        // step loops running or hide the label too early.
        handler.removeCallbacks(hideRunnable)
        stepRunnable?.let { handler.removeCallbacks(it) }
        percent = 0
        progressBar.visibility = View.VISIBLE
        textView.text = "0%"
        textView.visibility = View.VISIBLE
        stepRunnable = object : Runnable {
            override fun run() {
                // Shown values go 8, 16 and so on up to 88, then 96 is capped to 90 and no further
                // step is posted.
                percent = (percent + 8).coerceAtMost(90)
                textView.text = "$percent%"
                if (percent < 90) handler.postDelayed(this, 300)
            }
        }
        handler.postDelayed(stepRunnable!!, 300)
    }

    fun stop() {
        stepRunnable?.let { handler.removeCallbacks(it) }
        stepRunnable = null
        progressBar.visibility = View.GONE
        textView.text = "100%"
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, 300)
    }

    fun cancel() {
        stepRunnable?.let { handler.removeCallbacks(it) }
        stepRunnable = null
        // The views keep whatever state they had, since only callbacks are removed here.
        handler.removeCallbacks(hideRunnable)
    }
}
