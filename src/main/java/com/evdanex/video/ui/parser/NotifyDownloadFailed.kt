/*
 * Ends a failed download by hiding the progress display and showing the exception message in a
 * short toast.
 */
package com.evdanex.video.ui.parser

import android.widget.Toast

internal suspend fun notifyDownloadFailed(fragment: VideoParserFragment, e: Exception) {
    fragment.hideDownloadProgress()
    // A null exception message appears literally as "null" in the toast text.
    Toast.makeText(fragment.requireContext(), "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
