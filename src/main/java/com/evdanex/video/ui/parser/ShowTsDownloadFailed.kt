/*
 * Shows a short toast reporting that a video segment download failed.
 */
package com.evdanex.video.ui.parser

import android.widget.Toast

internal suspend fun showTsDownloadFailed(fragment: VideoParserFragment) {
    Toast.makeText(fragment.requireContext(), "视频切片下载失败", Toast.LENGTH_SHORT).show()
}
