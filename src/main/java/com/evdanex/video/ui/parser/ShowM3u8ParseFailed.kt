/*
 * Shows a short toast reporting that the m3u8 playlist could not be parsed.
 */
package com.evdanex.video.ui.parser

import android.widget.Toast

internal suspend fun showM3u8ParseFailed(fragment: VideoParserFragment) {
    Toast.makeText(fragment.requireContext(), "m3u8 解析失败", Toast.LENGTH_SHORT).show()
}
