/*
 * Fetches albums through the fragment's neteaseHandler with the page shifted by one, unlike the Kw
 * path, so page 0 is sent as 1.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.api.netease.searchAlbums
import com.evdanex.video.music.model.AlbumSearchResult

internal suspend fun searchNeteaseAlbums(fragment: MusicSearchFragment, keyword: String, page: Int): AlbumSearchResult {
        return fragment.neteaseHandler.searchAlbums(keyword, page + 1, fragment.pageSize)
    }
