/*
 * Fetches artists through neteaseHandler with the page shifted by one, so page 0 requests page 1.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.ArtistSearchResult

internal suspend fun searchNeteaseArtists(fragment: MusicSearchFragment, keyword: String, page: Int): ArtistSearchResult {
        return fragment.neteaseHandler.searchArtists(keyword, page + 1, fragment.pageSize)
    }
