/*
 * Fetches one page of albums through KwSearchHandler, passing the page index unchanged with the
 * fragment's page size.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.AlbumSearchResult

internal suspend fun searchKwAlbums(fragment: MusicSearchFragment, keyword: String, page: Int): AlbumSearchResult {
        return KwSearchHandler.searchAlbums(keyword, page, fragment.pageSize)
    }
