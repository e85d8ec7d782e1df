/*
 * Shows a short toast naming the music that was just added to the download queue.
 */
package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.music.model.Music

/**
 * 显示已添加到下载队列的Toast
 *
 * @param music 已添加的音乐
 */
fun MusicSearchFragment.showQueuedToast(music: Music) {
    Toast.makeText(requireContext(), "已添加到下载队列: ${music.name}", Toast.LENGTH_SHORT).show()
}
