package com.evdanex.video.ui.music

import android.widget.Toast

import com.evdanex.video.music.model.Music

private suspend fun MusicSearchFragment.playRemoteMusic(
    musicWithUrl: Music,
    titleWithArtist: String
) {
    playerManager.play(musicWithUrl)
    // The toast comes after play(), so it is skipped if play() throws.
    Toast.makeText(requireContext(), "正在播放$titleWithArtist", Toast.LENGTH_SHORT).show()
}
