/*
 * Tells the user by toast that a download failed, then redraws every search row that shares the
 * failed track's canonical id.
 */
package com.evdanex.video.ui.music

import android.widget.Toast

internal suspend fun MusicSearchFragment.showDownloadFailure(
    failedName: String,
    error: String?,
    failedCanonicalId: String
) {
    // A specific error text gets a long toast; a blank or "unknown error" text falls back to a
    // short toast with the track name, and an empty name shows nothing.
    if (failedName.isNotEmpty() && !error.isNullOrEmpty() && error != "未知错误") {
        Toast.makeText(requireContext(), "下载失败：$error", Toast.LENGTH_LONG).show()
    } else if (failedName.isNotEmpty()) {
        Toast.makeText(requireContext(), "下载失败：$failedName", Toast.LENGTH_SHORT).show()
    }
    // Several rows can share one canonical id, so the loop checks them all rather than stopping at
    // the first match.
    for (i in musicList.indices) {
        if (musicList[i].canonicalId == failedCanonicalId) {
            searchAdapter.notifyItemChanged(i)
        }
    }
}
