/*
 * Shows the result of a Bilibili download: on success it records the cached byte total, builds an
 * ExoPlayer from the downloaded video file and, when present, a separate audio file, then binds it
 * to the fragment's player view. On failure it shows an alert dialog instead. The download
 * progress UI is hidden in both cases.
 */
package com.evdanex.video.ui.parser

import android.net.Uri
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.evdanex.video.R
import com.evdanex.video.utils.VideoCacheManager
import java.io.File

internal fun VideoParserFragment.playBilibiliResult(
    success: Boolean, tempFile: File?, finalAudioFile: File?, cacheKey: String, errorMsg: String, videoUrl: String
) {
    hideDownloadProgress()
    // Playback needs a non-empty video file; a missing or zero-length file takes the error branch
    // even when success is true.
    if (success && tempFile != null && tempFile.exists() && tempFile.length() > 0) {
        // The cached size counts both files, e.g. a 8_000_000-byte video plus a 1_500_000-byte
        // audio file records 9_500_000; a null audio file adds 0.
        val totalCached = tempFile.length() + (finalAudioFile?.length() ?: 0L)
        VideoCacheManager.updateCacheEntry(cacheKey, 1, 1, totalCached)

        // Separate video and audio tracks are merged into one source
        val source: MediaSource = if (finalAudioFile != null) {
            val dsFactory = DefaultDataSource.Factory(requireContext())
            val videoSrc = ProgressiveMediaSource.Factory(dsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(tempFile)))
            val audioSrc = ProgressiveMediaSource.Factory(dsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(finalAudioFile)))
            // MergingMediaSource plays both progressive sources in parallel, so the picture and
            // the sound come from their own files but stay in one timeline.
            MergingMediaSource(videoSrc, audioSrc)
        } else {
            ProgressiveMediaSource.Factory(DefaultDataSource.Factory(requireContext()))
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(tempFile)))
        }

        // The new player is assigned to the fragment's exoPlayer property, which the view binding
        // below reads.
        exoPlayer = ExoPlayer.Builder(requireContext()).build().apply {
            setMediaSource(source)
            prepare()
            playWhenReady = true
            repeatMode = Player.REPEAT_MODE_ONE
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_ENDED -> {
                            // When isLooping is false, an ended clip is rewound, re-prepared and
                            // left paused on its first frame; otherwise it is rewound and keeps
                            // playing.
                            if (!isLooping) { seekTo(0); prepare(); playWhenReady = false }
                            else { seekTo(0) }
                        }
                    }
                }
            })
        }
        binding.videoPlayer.player = exoPlayer
        binding.videoPlayer.setShowSubtitleButton(false)
        // The cast button is looked up inside the player view's layout, and the safe call skips
        // the listener when the layout has no such button.
        binding.videoPlayer.findViewById<ImageButton>(R.id.btn_cast)
            ?.setOnClickListener { discoverAndShowCastDevices() }
        keepScreenOn(true)
    } else {
        AlertDialog.Builder(requireContext())
            .setTitle("B站加载失败")
            .setMessage("$errorMsg\n\nURL: ${videoUrl.take(120)}")
            .setPositiveButton("确定", null)
            .show()
    }
}
