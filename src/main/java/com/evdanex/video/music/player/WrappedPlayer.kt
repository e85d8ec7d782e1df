/*
 * Wraps an ExoPlayer through Kotlin delegation, so Player calls pass through unchanged except
 * previous and next, which go to the service's playlist manager.
 */
package com.evdanex.video.music.player

import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Delegates everything to the ExoPlayer but routes previous/next through the service's playlist manager.
class WrappedPlayer(
    player: ExoPlayer,
    private val service: MusicPlayerService
) : Player by player {

    override fun seekToPrevious() {
        Log.d("MusicPlayerService", "WrappedPlayer.seekToPrevious: 收到上一首请求")
        // The track changes only when audio focus is granted; otherwise nothing happens beyond the
        // log.
        if (service.requestAudioFocus()) {
            service.playerManager.previous()
            Log.d("MusicPlayerService", "WrappedPlayer.seekToPrevious: 执行上一首")
            // Called after the switch so that playback resumes on the newly selected track.
            service.ensurePlayingWithRetry()
        }
    }

    override fun seekToNext() {
        Log.d("MusicPlayerService", "WrappedPlayer.seekToNext: 收到下一首请求")
        // Same focus check, switch and resume order as seekToPrevious.
        if (service.requestAudioFocus()) {
            service.playerManager.next()
            Log.d("MusicPlayerService", "WrappedPlayer.seekToNext: 执行下一首")
            service.ensurePlayingWithRetry()
        }
    }
}
