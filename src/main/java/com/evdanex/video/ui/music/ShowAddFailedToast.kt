/*
 * Shows a short toast that a download could not be added, with the exception's message.
 */
package com.evdanex.video.ui.music

import android.widget.Toast

/**
 * 显示添加下载失败的Toast
 *
 * @param e 异常信息
 */
fun MusicSearchFragment.showAddFailedToast(e: Exception) {
    Toast.makeText(requireContext(), "添加下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
