/*
 * Runs one page of a Kuwo keyword search and turns each returned song into the shared Music model,
 * tagged KUWO with its available qualities. The raw song object is kept as originalData. Comparing
 * the result count with the page size decides whether more pages exist.
 */
package com.evdanex.video.ui.tv.music

import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicSearchResult
import com.evdanex.video.music.model.MusicSource

/**
 * 酷我搜索：调 KwSearchHandler.search，将结果歌曲转换为通用 [Music]，
 * 返回数量不足一页时视为没有更多。
 */
internal class SearchKuwoCoroutine(
    private val keyword: String,
    private val page: Int,
    private val fragment: TvMusicSearchFragment
) {
    suspend fun invokeSuspend(): MusicSearchResult {
        val kwResult = KwSearchHandler.search(
            keyword,
            page,
            fragment.pageSize
        )
        // A missing artist picture or album cover becomes an empty string.
        val musics = kwResult.songs.map { song ->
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
        // With pageSize 20, a page of 20 songs gives hasMore true and a page of 19 gives false, so
        // a full last page still reports more.
        return MusicSearchResult(
            musics = musics,
            total = kwResult.total,
            hasMore = kwResult.songs.size >= fragment.pageSize
        )
    }
}
