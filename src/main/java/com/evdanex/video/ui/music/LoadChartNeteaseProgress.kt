/*
 * Shows playlist loading progress on the main thread through the lifecycle scope; for example, 75
 * becomes "75%".
 */
package com.evdanex.video.ui.music

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

internal fun loadChartNeteaseProgress(self: MusicChartFragment, progress: Int) {
    self.lifecycleScope.launch {
        self.tvProgress.text = "$progress%"
    }
}
