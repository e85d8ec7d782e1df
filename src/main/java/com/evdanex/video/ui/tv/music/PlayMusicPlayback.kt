/*
 * Passes the song copy that carries the URL to the fragment's player manager, then shows a toast.
 * The toast names the song using the original Music object.
 */
package com.evdanex.video.ui.tv.music

import android.widget.Toast
import com.evdanex.video.music.model.Music

/**
 * 播放步骤（主线程）：调 playerManager.play 播放带链接的 Music，并 Toast "正在播放: xxx"（使用原 music 名称）。
 */
internal class PlayMusicPlayback(
    private val fragment: TvMusicSearchFragment,
    private val musicWithUrl: Music,
    private val music: Music
) {
    fun run() {
        fragment.playerManager.play(musicWithUrl)
        Toast.makeText(fragment.requireContext(), "正在播放: ${music.name}", Toast.LENGTH_SHORT).show()
    }
}
