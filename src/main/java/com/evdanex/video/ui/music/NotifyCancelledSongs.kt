/*
 * Redraws every album row whose canonicalId matches a cancelled task, even when the song ids
 * differ.
 */
package com.evdanex.video.ui.music

/**
 * 刷新所有规范 id 与被取消任务相同的歌曲条目
 */
internal fun notifyCancelledSongs(activity: AlbumDetailActivity, cancelledCanonicalId: String) {
    for ((index, song) in activity.songs.withIndex()) {
        if (song.canonicalId == cancelledCanonicalId) {
            // Each matching position is refreshed separately.
            activity.songAdapter.notifyItemChanged(index)
        }
    }
}
