/*
 * Player callback contract that reports track, play or pause, position, play mode, lyric and sleep
 * timer changes.
 */
package com.evdanex.video.music.player

import com.evdanex.video.music.model.LyricLine
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.PlayMode

interface PlayerStateChangeListener {
    fun onMusicChanged(music: Music?)
    fun onPlaybackStateChanged(isPlaying: Boolean)
    fun onPositionChanged(positionMs: Long, durationMs: Long)
    fun onPlayModeChanged(mode: PlayMode)
    /**
     * Empty default body, so implementers may skip this callback.
     */
    fun onLyricLoaded(lines: List<LyricLine>) {}
    fun onLyricLineChanged(line: LyricLine?)
    fun onSleepTimerChanged(remainingMinutes: Int) {}
}
