/*
 * Redraws every row whose canonical id matches the failed one, so duplicate entries of a song all
 * refresh.
 */
package com.evdanex.video.ui.music

suspend fun failedSongRefresh(activity: AlbumDetailActivity, failedCanonicalId: String) {
    for (i in activity.songs.indices) {
        if (activity.songs[i].canonicalId == failedCanonicalId) {
            activity.songAdapter.notifyItemChanged(i)
        }
    }
}
