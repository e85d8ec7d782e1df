/*
 * Applies one page of search results if the scope is active and the captured generation still
 * matches the fragment's. A first page replaces the list, a load-more page appends to it, and
 * hasMore always follows the latest result.
 */
package com.evdanex.video.ui.tv.music

import com.evdanex.video.music.model.MusicSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class HandleSearchResultUpdate(
    private val generation: Int,
    private val fragment: TvMusicSearchFragment,
    private val result: MusicSearchResult,
    private val isLoadMore: Boolean
) {

    fun apply(scope: CoroutineScope) {
        if (!scope.isActive) return
        // Drop results belonging to a search that has since been replaced
        if (generation != fragment.searchGeneration) return
        fragment.hasMore = result.hasMore
        if (!isLoadMore) {
            fragment.musicList.clear()
        }
        fragment.musicList.addAll(result.musics)
        // A copy is submitted so the adapter never holds the mutable backing list.
        fragment.searchAdapter.submitList(fragment.musicList.toList())
        fragment.updateEmptyView(fragment.musicList.isEmpty())
    }
}
