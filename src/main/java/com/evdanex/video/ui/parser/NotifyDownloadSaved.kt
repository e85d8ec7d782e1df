/*
 * Hides the progress display after a save attempt, then confirms with a toast only when saving
 * succeeded.
 */
package com.evdanex.video.ui.parser

import android.widget.Toast

internal suspend fun notifyDownloadSaved(fragment: VideoParserFragment, success: Boolean) {
    fragment.hideDownloadProgress()
    if (success) {
        Toast.makeText(fragment.requireContext(), "已保存到相册", Toast.LENGTH_SHORT).show()
    }
}
