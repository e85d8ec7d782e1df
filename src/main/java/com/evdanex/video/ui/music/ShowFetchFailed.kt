/*
 * Shows a short toast that joins the given title-and-artist text with a fixed suffix.
 */
package com.evdanex.video.ui.music

import android.widget.Toast

fun MusicChartFragment.showFetchFailed(titleWithArtist: String) {
        Toast.makeText(requireContext(), "$titleWithArtist 获取失败", Toast.LENGTH_SHORT).show()
    }
