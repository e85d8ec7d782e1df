/*
 * Clears the loading flag and hides both the pull-to-refresh and load-more spinners, unless the
 * coroutine is already cancelled.
 */
package com.evdanex.video.ui.music

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.finishSearchLoading(fragment: MusicSearchFragment) {
    if (!isActive) return
    fragment.isLoading = false
    fragment.binding.swipeRefresh.isRefreshing = false
    fragment.binding.progressLoadMore.visibility = View.GONE
}
