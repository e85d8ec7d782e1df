/*
 * Shows a short toast with the search exception's message, only while the given scope is still
 * active.
 */
package com.evdanex.video.ui.tv.music

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class DoSearchErrorToast(
    private val fragment: TvMusicSearchFragment,
    private val e: Exception
) {

    fun show(scope: CoroutineScope) {
        if (!scope.isActive) return
        Toast.makeText(fragment.requireContext(), "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
