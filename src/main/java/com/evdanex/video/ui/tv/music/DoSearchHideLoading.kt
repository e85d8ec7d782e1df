/*
 * Clears the fragment's loading flag and hides its progress indicator, doing nothing once the
 * given scope is no longer active.
 */
package com.evdanex.video.ui.tv.music

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class DoSearchHideLoading(
    private val fragment: TvMusicSearchFragment
) {

    fun hide(scope: CoroutineScope) {
        if (!scope.isActive) return
        fragment.isLoading = false
        fragment.binding.progressLoading.visibility = View.GONE
    }
}
