/*
 * Shows a short toast reporting that merging the segments into one video failed.
 */
package com.evdanex.video.ui.parser

import android.widget.Toast

internal suspend fun showVideoMergeFailed(fragment: VideoParserFragment) {
    Toast.makeText(fragment.requireContext(), "视频合成失败", Toast.LENGTH_SHORT).show()
}
