/*
 * Shows a short toast with the exception's message when a search fails, unless the coroutine was
 * cancelled.
 */
package com.evdanex.video.ui.music

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.showSearchError(fragment: MusicSearchFragment, e: Exception) {
    if (!isActive) return
    Toast.makeText(
        fragment.requireContext(),
        "搜索失败: ${e.message}",
        Toast.LENGTH_SHORT
    ).show()
}
