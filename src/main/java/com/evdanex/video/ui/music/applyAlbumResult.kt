/*
 * Merges one page of album results into the fragment's list and adapter, replacing the list on a
 * fresh search and appending on load-more.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.AlbumSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.applyAlbumResult(generation: Int, fragment: MusicSearchFragment, result: AlbumSearchResult, isLoadMore: Boolean) {
    if (!isActive) return
    // Ignores results from a search that a newer one has replaced.
    if (generation != fragment.searchGeneration) return
    fragment.hasMore = result.hasMore
    if (!isLoadMore) fragment.albumList.clear()
    fragment.albumList.addAll(result.albums)
    fragment.albumAdapter.submitList(fragment.albumList.toList())
    fragment.updateEmptyView(fragment.albumList.isEmpty())
}
