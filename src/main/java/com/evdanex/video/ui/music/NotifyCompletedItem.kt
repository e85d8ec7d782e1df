/*
 * Refreshes each row of musicList whose canonicalId equals the completed id, so the adapter
 * rebinds it when a download finishes.
 */
package com.evdanex.video.ui.music

import kotlinx.coroutines.CoroutineScope

/** 在列表中查找匹配 canonicalId 的项并通知刷新 */
internal class NotifyCompletedItem(
    private val fragment: MusicSearchFragment,
    private val completedCanonicalId: String
) {
    suspend fun run(scope: CoroutineScope) {
        for (i in 0 until fragment.musicList.size) {
            // Every matching index is notified, because more than one entry may carry the same
            // canonicalId.
            if (fragment.musicList[i].canonicalId == completedCanonicalId) {
                fragment.searchAdapter.notifyItemChanged(i)
            }
        }
    }
}
