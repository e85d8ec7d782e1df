/*
 * Applies one page of search results to the fragment's list state, but only when its generation
 * still matches fragment.searchGeneration. A new search replaces musicList and a load-more appends
 * to it. The adapter and empty view are then updated from the combined list.
 */
package com.evdanex.video.ui.music

import android.util.Log

import com.evdanex.video.music.model.MusicSearchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 更新本地列表、适配器和空态 UI。
 * 过期 generation 必须直接丢弃，避免旧请求覆盖最新搜索。
 */
internal class HandleSearchResultUpdate(
    private val generation: Int,
    private val fragment: MusicSearchFragment,
    private val result: MusicSearchResult,
    private val isLoadMore: Boolean
) {
    suspend fun run(scope: CoroutineScope) {
        if (!scope.isActive) return
        Log.d("MusicSearch", "handleSearchResult: generation=$generation, current=${fragment.searchGeneration}, resultCount=${result.musics.size}")
        // For example, a generation 3 result that arrives after a newer search has set
        // searchGeneration to 4 is dropped, and hasMore and the list stay as they are.
        if (generation != fragment.searchGeneration) {
            Log.w("MusicSearch", "handleSearchResult: 过期结果丢弃, generation=$generation")
            return
        }
        fragment.hasMore = result.hasMore
        if (!isLoadMore) {
            fragment.musicList.clear()
        }
        fragment.musicList.addAll(result.musics)
        // A copy is submitted, so later edits to musicList do not change the list the adapter
        // holds.
        fragment.searchAdapter.submitList(fragment.musicList.toList())
        fragment.updateEmptyView(fragment.musicList.isEmpty())
    }
}
