/*
 * Tells the user, with a short toast, that fetching the given track failed.
 */
package com.evdanex.video.ui.music

import android.widget.Toast

internal suspend fun MusicSearchFragment.showPlayFailure(titleWithArtist: String) {
    Toast.makeText(requireContext(), "$titleWithArtist 获取失败", Toast.LENGTH_SHORT).show()
}
