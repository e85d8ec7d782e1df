/*
 * Lets the user set or cancel a sleep timer that pauses radio playback and adjust playback volume.
 * onCreate gets the shared RadioPlayerManager, builds a SleepTimerManager whose finish callback
 * pauses the player, and then wires the views. Preset buttons, the custom-minutes field and the
 * cancel button all go through the SleepTimerManager and then refresh the status text. While the
 * activity is resumed, a main-thread handler redraws the remaining time once per second. The
 * volume slider writes straight to the player.
 */
package com.evdanex.video.ui.radio

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evdanex.video.R
import com.evdanex.video.utils.OrientationUtils

class RadioSettingsActivity : AppCompatActivity() {

    private lateinit var playerManager: RadioPlayerManager
    private var sleepTimerManager: SleepTimerManager? = null

    private lateinit var btnBack: ImageButton
    private lateinit var btnTimer15: Button
    private lateinit var btnTimer30: Button
    private lateinit var btnTimer45: Button
    private lateinit var btnTimer60: Button
    private lateinit var btnTimer90: Button
    private lateinit var btnTimer120: Button
    private lateinit var etCustomTimer: EditText
    private lateinit var btnSetTimer: Button
    private lateinit var btnCancelTimer: Button
    private lateinit var tvTimerStatus: TextView
    private lateinit var seekBarVolume: SeekBar

    /**
     * Bound to the main looper, so the posted runnable can update views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself after each run, which gives a once-per-second refresh until onPause removes
     * it.
     */
    private val timerUpdateRunnable = object : Runnable {
        override fun run() {
            updateTimerStatus()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        setContentView(R.layout.activity_radio_settings)

        RadioPlayerBarHelper.bind(this)
        playerManager = RadioPlayerManager.getInstance(this)
        // The callback is wrapped in runOnUiThread, so the pause, toast and view update run on the
        // main thread whatever thread the timer finishes on.
        sleepTimerManager = SleepTimerManager {
            runOnUiThread {
                playerManager.pause()
                Toast.makeText(this, "睡眠定时已结束", Toast.LENGTH_SHORT).show()
                updateTimerStatus()
            }
        }

        // initViews must run before the two setup calls, because they read lateinit views that
        // would otherwise throw when accessed.
        initViews()
        setupTimerButtons()
        setupVolume()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnTimer15 = findViewById(R.id.btn_timer_15)
        btnTimer30 = findViewById(R.id.btn_timer_30)
        btnTimer45 = findViewById(R.id.btn_timer_45)
        btnTimer60 = findViewById(R.id.btn_timer_60)
        btnTimer90 = findViewById(R.id.btn_timer_90)
        btnTimer120 = findViewById(R.id.btn_timer_120)
        etCustomTimer = findViewById(R.id.et_custom_timer)
        btnSetTimer = findViewById(R.id.btn_set_timer)
        btnCancelTimer = findViewById(R.id.btn_cancel_timer)
        tvTimerStatus = findViewById(R.id.tv_timer_status)
        seekBarVolume = findViewById(R.id.seek_bar_volume)

        btnBack.setOnClickListener { finish() }
    }

    private fun setupTimerButtons() {
        // Each preset button is paired with its duration in minutes, so one loop can attach all
        // the click listeners.
        val timerButtons = mapOf(
            btnTimer15 to 15,
            btnTimer30 to 30,
            btnTimer45 to 45,
            btnTimer60 to 60,
            btnTimer90 to 90,
            btnTimer120 to 120,
        )

        timerButtons.forEach { (button, minutes) ->
            button.setOnClickListener { startTimer(minutes) }
        }

        btnSetTimer.setOnClickListener {
            // toIntOrNull gives null for an empty field, for non-digits, or for a value too large
            // for Int. Zero and negative numbers fail the next check, so only a positive whole
            // number starts the timer.
            val minutes = etCustomTimer.text.toString().toIntOrNull()
            if (minutes != null && minutes > 0) {
                startTimer(minutes)
            } else {
                Toast.makeText(this, "请输入有效的分钟数", Toast.LENGTH_SHORT).show()
            }
        }

        btnCancelTimer.setOnClickListener {
            sleepTimerManager?.cancel()
            updateTimerStatus()
            Toast.makeText(this, "已取消定时器", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startTimer(minutes: Int) {
        sleepTimerManager?.start(minutes)
        updateTimerStatus()
        Toast.makeText(this, "已设置 $minutes 分钟后停止播放", Toast.LENGTH_SHORT).show()
    }

    private fun updateTimerStatus() {
        // Falls back to the unset text when no manager exists.
        val manager = sleepTimerManager ?: run {
            tvTimerStatus.text = "未设置定时器"
            return
        }
        if (manager.isRunning()) {
            val minutes = manager.getRemainingMinutes()
            val seconds = manager.getRemainingSeconds()
            tvTimerStatus.text = "定时器剩余: ${minutes}分${seconds}秒"
        } else {
            tvTimerStatus.text = "未设置定时器"
        }
    }

    private fun setupVolume() {
        // Converts the player volume to the slider's 0–100 range. For example, 0.75 becomes 75,
        // and out-of-range values are clamped.
        val currentVolume = (playerManager.volume * 100).toInt()
        seekBarVolume.progress = currentVolume.coerceIn(0, 100)

        seekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags write the volume, so setting progress in code does not push a
                // value back. For example, 40 becomes 0.4f.
                if (fromUser) {
                    playerManager.volume = progress / 100f
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Starts the refresh loop at once. Removing it in onPause stops redraws while the activity
        // is hidden, but the timer itself keeps running.
        handler.post(timerUpdateRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(timerUpdateRunnable)
    }
}
