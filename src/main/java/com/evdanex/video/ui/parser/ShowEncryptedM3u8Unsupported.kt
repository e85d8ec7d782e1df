/*
 * Shows a short toast saying encrypted m3u8 playlists are not supported yet.
 */
package com.evdanex.video.ui.parser

import android.widget.Toast

internal suspend fun showEncryptedM3u8Unsupported(fragment: VideoParserFragment) {
    Toast.makeText(fragment.requireContext(), "加密 m3u8 暂不支持", Toast.LENGTH_SHORT).show()
}
