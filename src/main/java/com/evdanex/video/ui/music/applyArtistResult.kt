/*
 * Merges one page of artist results into the fragment the same way as the album path, ignoring
 * cancelled or outdated results and taking hasMore from this page.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.ArtistSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.applyArtistResult(generation: Int, fragment: MusicSearchFragment, result: ArtistSearchResult, isLoadMore: Boolean) {
    if (!isActive) return
    if (generation != fragment.searchGeneration) return
    fragment.hasMore = result.hasMore
    if (!isLoadMore) fragment.artistList.clear()
    fragment.artistList.addAll(result.artists)
    // Each call passes a new list built by toList, not the mutable list that later pages change.
    fragment.artistAdapter.submitList(fragment.artistList.toList())
    fragment.updateEmptyView(fragment.artistList.isEmpty())
}
