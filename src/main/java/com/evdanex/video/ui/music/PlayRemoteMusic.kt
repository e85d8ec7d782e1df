/*
 * Hands a track that carries a remote URL to the fragment's player, then shows a short toast built
 * from the given title-and-artist text.
 */
package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.music.model.Music

fun MusicChartFragment.playRemoteMusic(musicWithUrl: Music, titleWithArtist: String) {
        playerManager.play(musicWithUrl)
        Toast.makeText(requireContext(), "正在播放$titleWithArtist", Toast.LENGTH_SHORT).show()
    }

/**
 * Same two steps as the chart version, in the same order, for the search screen.
 */
internal suspend fun MusicSearchFragment.playRemoteMusic(
    musicWithUrl: Music,
    titleWithArtist: String
) {
    playerManager.play(musicWithUrl)
    Toast.makeText(requireContext(), "正在播放$titleWithArtist", Toast.LENGTH_SHORT).show()
}
