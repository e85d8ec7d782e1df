/*
 * Shows the exception's message in a short toast on the main thread when playing a song fails.
 */
package com.evdanex.video.ui.tv.music

import android.widget.Toast

/**
 * 失败回调（主线程）：Toast "播放失败: e.message"。
 */
internal class PlayMusicFailure(
    private val fragment: TvMusicSearchFragment,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(fragment.requireContext(), "播放失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
