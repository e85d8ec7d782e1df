/*
 * Shows a short toast saying that adding a download failed, with the exception message appended; a
 * null message appears as the text null.
 */
package com.evdanex.video.ui.music

import android.widget.Toast

/**
 * 下载失败 Toast 内部类 - 处理下载失败提示
 */
internal class DownloadFailedToast(
    private val fragment: MusicChartFragment,
    private val e: Exception
) {
    fun show() {
        Toast.makeText(
            fragment.requireContext(),
            "添加下载失败: ${e.message}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
