/*
 * Runs a Kuwo search for one page, turns each returned song into a shared Music record tagged
 * KUWO, filters that list by format, and wraps it with the total and a more-pages flag.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicSearchResult
import com.evdanex.video.music.model.MusicSource

/**
 * 搜索酷我音乐，过滤格式
 *
 * @param keyword 搜索关键词
 * @param page 页码
 * @return 搜索结果
 */
suspend fun MusicSearchFragment.searchKuwo(keyword: String, page: Int): MusicSearchResult {
    val result = KwSearchHandler.search(keyword, page, pageSize)
    val musics = result.songs.map { song ->
        Music(
            id = song.musicRid,
            name = song.name,
            artists = song.artist,
            album = song.album,
            albumId = song.albumId,
            artistId = song.artistId,
            artistPicUrl = song.artistPicUrl ?: "",
            coverUrl = song.albumPic ?: "",
            duration = song.duration,
            source = MusicSource.KUWO,
            brTypes = song.availableQualities,
            originalData = song
        )
    }
    val filteredMusics = filterByFormat(musics)
    // The more-pages flag counts the unfiltered songs, so a full page of pageSize songs still
    // reports more pages even when the format filter drops some of them.
    return MusicSearchResult(filteredMusics, result.total, result.songs.size >= pageSize)
}
