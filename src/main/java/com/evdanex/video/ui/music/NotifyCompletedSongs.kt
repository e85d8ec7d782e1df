/*
 * Redraws every album row whose canonicalId matches a completed task, even when the song ids
 * differ.
 */
package com.evdanex.video.ui.music

/**
 * 刷新所有规范 id 与已完成任务相同的歌曲条目
 */
internal fun notifyCompletedSongs(activity: AlbumDetailActivity, completedCanonicalId: String) {
    for ((index, song) in activity.songs.withIndex()) {
        if (song.canonicalId == completedCanonicalId) {
            // Each matching position is refreshed separately.
            activity.songAdapter.notifyItemChanged(index)
        }
    }
}
