/*
 * Shows a short toast confirming that a track was queued for download, named by its name field,
 * using the host fragment's context.
 */
package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.music.model.Music

/**
 * 下载队列添加成功 Toast 内部类 - 处理下载队列添加成功提示
 */
internal class DownloadQueuedToast(
    private val fragment: MusicChartFragment,
    private val music: Music
) {
    fun show() {
        Toast.makeText(
            fragment.requireContext(),
            "已添加到下载队列: ${music.name}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
