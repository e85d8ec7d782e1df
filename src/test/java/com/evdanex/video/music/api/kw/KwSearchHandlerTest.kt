package com.evdanex.video.music.api.kw

import com.evdanex.video.music.model.MusicBrType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 酷我音乐的各项浏览功能，对着本机的酷我替身服务（stubs/server/.../KuwoApi.java，曲库 stubs/data/music-kuwo.json）。
 */
@RunWith(RobolectricTestRunner::class)
class KwSearchHandlerTest {

    @Test
    fun songSearchReturnsTheMatchingSongsAndPagesOn() = runBlocking {
        val first = KwSearchHandler.search("林晓", 0, 4)
        assertEquals(6, first.total)
        assertEquals(listOf("晴天", "晨光", "纸飞机", "雨后彩虹"), first.songs.map { it.name })
        assertEquals("MUSIC_3001", first.songs[0].musicRid)
        assertEquals(listOf(MusicBrType.MP3_128, MusicBrType.MP3_320, MusicBrType.FLAC), first.songs[0].availableQualities.sorted())

        val second = KwSearchHandler.search("林晓", 1, 4)
        assertEquals(listOf("伞", "晴天的雨"), second.songs.map { it.name })

        assertTrue(KwSearchHandler.search("没有这首歌", 0, 4).songs.isEmpty())
    }

    @Test
    fun anArtistPageListsItsAlbumsAndAnAlbumPageItsSongs() = runBlocking {
        val artist = KwSearchHandler.searchArtists("周远", 0, 10).artists.single()
        assertEquals("1002", artist.id)
        assertEquals(2, artist.albumCount)
        assertEquals("周远", KwSearchHandler.getArtistInfo(artist.id)?.name)

        val albums = KwSearchHandler.queryArtistAlbums(artist.id)
        assertEquals(listOf("公路", "远方的灯"), albums.map { it.albumName })
        assertEquals(listOf("远方的灯"), KwSearchHandler.searchAlbums("远方", 0, 10).albums.map { it.albumName })

        val album = KwSearchHandler.queryAlbumById(albums[0].albumId)
        assertEquals(listOf("公路之歌", "加油站", "落日"), album.musics.map { it.name })
        assertTrue(album.albumImg.startsWith("https://media.example/music/"))
    }

    @Test
    fun aChartLoadsItsSongsWithTheirCovers() = runBlocking {
        val progress = mutableListOf<Int>()
        val songs = KwSearchHandler.getBangInfo("93", 0, 100) { progress += it }.getOrThrow()
        assertEquals(listOf("回家", "落日", "晴天的雨", "纸飞机"), songs.map { it.name })
        assertEquals("https://media.example/music/cover-4.png", songs[0].coverUrl)
        assertEquals(100, progress.last())
    }

    @Test
    fun thePlayUrlFollowsTheChosenQualityAndTheLyricComesAsLrc() = runBlocking {
        val song = KwSearchHandler.search("晴天", 0, 1).songs.single()
        val rid = song.musicRid.removePrefix("MUSIC_")
        assertTrue(KwSearchHandler.getDownloadUrl(rid, MusicBrType.FLAC)!!.endsWith(".flac"))
        // 这首歌没有 192k，取到的是它有的更低一档
        assertTrue(KwSearchHandler.getDownloadUrl(rid, MusicBrType.MP3_192)!!.endsWith(".mp3"))
        assertTrue(KwSearchHandler.getDownloadUrlResult("9999", MusicBrType.MP3_320) is KwUrlResolveResult.Failure)

        assertTrue(KwSearchHandler.getLyric(rid)!!.contains("[00:01.00]晴天 - 第二句"))
    }
}
