/*
 * Shows loading progress as text on the main thread; for example, 42 becomes "42%".
 */
package com.evdanex.video.ui.music

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

internal fun loadChartKwProgress(self: MusicChartFragment, progress: Int) {
    self.lifecycleScope.launch {
        self.tvProgress.text = "$progress%"
    }
}
