/*
 * Fetches one page of artists through KwSearchHandler, passing the page index unchanged with the
 * fragment's page size.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.ArtistSearchResult

internal suspend fun searchKwArtists(fragment: MusicSearchFragment, keyword: String, page: Int): ArtistSearchResult {
        return KwSearchHandler.searchArtists(keyword, page, fragment.pageSize)
    }
