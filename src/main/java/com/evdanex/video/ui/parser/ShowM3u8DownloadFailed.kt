/*
 * Shows a short toast reporting that the m3u8 playlist download failed.
 */
package com.evdanex.video.ui.parser

import android.widget.Toast

internal suspend fun showM3u8DownloadFailed(fragment: VideoParserFragment) {
    Toast.makeText(fragment.requireContext(), "m3u8 下载失败", Toast.LENGTH_SHORT).show()
}
