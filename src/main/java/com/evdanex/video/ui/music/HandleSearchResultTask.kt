/*
 * Marks search results that are already downloaded locally, then refreshes only those rows. On the
 * IO dispatcher it checks each item by id, falling back to canonicalId, and writes COMPLETED with
 * progress 100 into the fragment's shared downloadStates and downloadProgressMap. On the Main
 * dispatcher it reads those maps back and tells the adapter about each completed item.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.MusicSearchResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 逐项查询本地已下载记录（先按 id，再按 canonicalId）。
 * IO 线程标记已完成项，主线程只对完成项触发刷新。
 */
internal class HandleSearchResultTask(
    private val result: MusicSearchResult,
    private val fragment: MusicSearchFragment
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            for (music in result.musics) {
                if (!isActive) return@withContext
                // The || short-circuits, so the canonicalId lookup runs only when the id lookup
                // returns false.
                val isCompleted = fragment.downloadRepository.isMusicDownloaded(music.id) ||
                        fragment.downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)
                if (isCompleted) {
                    fragment.downloadStates[music.id] = MusicSearchFragment.DownloadUiState.COMPLETED
                    fragment.downloadProgressMap[music.id] = 100
                }
            }
        }
        withContext(Dispatchers.Main) {
            if (!isActive) return@withContext
            for (music in result.musics) {
                // Because the map is shared, items set to COMPLETED by other code are refreshed
                // here too, not only those found in this pass.
                if (fragment.downloadStates[music.id] == MusicSearchFragment.DownloadUiState.COMPLETED) {
                    fragment.searchAdapter.notifyDownloadStateChanged(
                        music.id,
                        MusicSearchFragment.DownloadUiState.COMPLETED,
                        100
                    )
                }
            }
        }
    }
}
