/*
 * Holds one ExoPlayer for radio streams behind a double-checked singleton and forwards its events
 * to registered RadioPlayerListener objects. play and resume pause the MusicPlayerManager first.
 * play then records the station, raises the loading flag and starts the stream. ExoPlayer
 * callbacks clear the loading flag on STATE_READY or on error and pass on isPlaying changes. stop
 * clears the station and notifies with null. release frees the player and drops the instance so
 * the next getInstance builds a new one.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.evdanex.video.music.player.MusicPlayerManager

/**
 * 电台播放器管理类
 * 单例，首次获取时创建
 */
class RadioPlayerManager private constructor(context: Context) {

    companion object {
        private const val TAG = "RadioPlayerManager"

        @Volatile
        private var instance: RadioPlayerManager? = null

        /**
         * The first read of the volatile field avoids locking; the second check inside
         * synchronized makes sure racing callers build only one manager. Only the application
         * context is kept.
         */
        fun getInstance(context: Context): RadioPlayerManager {
            return instance ?: synchronized(this) {
                instance ?: RadioPlayerManager(context.applicationContext).also { instance = it }
            }
        }
    }

    interface RadioPlayerListener {
        fun onStateChanged(isPlaying: Boolean, station: RadioStation?)
        fun onError(error: String)
        /**
         * The empty default bodies let implementers override only onStateChanged and onError.
         */
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onMuteChanged(isMuted: Boolean) {}
    }

    private val appContext = context.applicationContext
    private lateinit var exoPlayer: ExoPlayer
    private val listeners = mutableListOf<RadioPlayerListener>()

    var currentStation: RadioStation? = null
        private set

    var isLoading: Boolean = false
        private set

    var isMuted: Boolean = false
        private set

    /**
     * The setter clamps its input, so 1.5 becomes 1.0 and -0.2 becomes 0.0. While muted, the value
     * is stored but the player stays at 0 until toggleMute restores it.
     */
    var volume: Float = 1.0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            exoPlayer.volume = if (isMuted) 0f else field
        }

    init {
        initPlayer()
    }

    private fun initPlayer() {
        exoPlayer = ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(appContext))
            .build()

        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.d(TAG, "onIsPlayingChanged: isPlaying=$isPlaying")
                notifyStateChanged(isPlaying, currentStation)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.d(TAG, "onPlaybackStateChanged: playbackState=$playbackState")

                // Only the READY state after a play() that set isLoading sends a notification;
                // later READY states see isLoading false and send nothing.
                if (playbackState == Player.STATE_READY && isLoading) {
                    isLoading = false
                    notifyLoadingChanged(false)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "onPlayerError: ${error.message}", error)
                isLoading = false
                notifyLoadingChanged(false)
                // Listeners get a fixed message instead of error.message.
                notifyError("播放失败，请尝试切换电台")
            }
        })
    }

    fun play(station: RadioStation) {
        MusicPlayerManager.getInstance(appContext).pause()

        Log.d(TAG, "play: station=${station.name}, url=${station.resolvedUrl}")

        currentStation = station
        isLoading = true
        notifyLoadingChanged(true)

        val mediaItem = MediaItem.fromUri(station.resolvedUrl)
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        exoPlayer.play()
        // playing=true is reported at once so the UI shows the pause icon before ExoPlayer reports
        // its real state through onIsPlayingChanged.
        notifyStateChanged(true, station)
    }

    fun pause() {
        Log.d(TAG, "pause")
        exoPlayer.pause()
    }

    fun resume() {
        MusicPlayerManager.getInstance(appContext).pause()

        Log.d(TAG, "resume")
        exoPlayer.play()
    }

    fun stop() {
        Log.d(TAG, "stop")
        exoPlayer.stop()
        // A null station makes RadioPlayerBarHelper hide the bar.
        currentStation = null
        notifyStateChanged(false, null)
    }

    fun toggleMute() {
        isMuted = !isMuted
        // Unmuting restores the stored volume; for example, a volume of 0.6 goes back to the
        // player as 0.6, not 1.0.
        exoPlayer.volume = if (isMuted) 0f else volume
        listeners.forEach { it.onMuteChanged(isMuted) }
    }

    fun isPlaying(): Boolean = exoPlayer.isPlaying

    fun addListener(listener: RadioPlayerListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: RadioPlayerListener) {
        listeners.remove(listener)
    }

    fun release() {
        Log.d(TAG, "release")
        exoPlayer.release()
        listeners.clear()
        currentStation = null
        // Clearing the instance lets getInstance create a new manager with a new ExoPlayer, since
        // this one has been released.
        instance = null
    }

    private fun notifyStateChanged(isPlaying: Boolean, station: RadioStation?) {
        listeners.forEach { it.onStateChanged(isPlaying, station) }
    }

    private fun notifyError(error: String) {
        listeners.forEach { it.onError(error) }
    }

    private fun notifyLoadingChanged(isLoading: Boolean) {
        listeners.forEach { it.onLoadingChanged(isLoading) }
    }
}
