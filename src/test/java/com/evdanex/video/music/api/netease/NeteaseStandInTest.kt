package com.evdanex.video.music.api.netease

import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.settings.MusicSettingsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 网易云音乐的各项浏览功能，API 地址设为本机的网易云替身服务（stubs/server/.../NeteaseApi.java，
 * 曲库 stubs/data/music-netease.json）。直连官方接口的请求连不上，走设置里的地址。
 */
@RunWith(RobolectricTestRunner::class)
class NeteaseStandInTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val handler get() = NeteaseSearchHandler.getInstance(context)

    @Before
    fun pointTheSettingAtTheStandIn() {
        MusicSettingsManager.getInstance(context).neteaseApiUrls = "https://netease-api.example"
        NeteaseRetrofitClient.getInstance(context).resetUrlIndex()
    }

    @Test
    fun songSearchReturnsTheMatchingSongsAndPagesOn() = runBlocking {
        val first = handler.search("林晓", 1, 4)
        assertEquals(6, first.total)
        assertTrue(first.hasMore)
        assertEquals(listOf("晴天", "晨光", "纸飞机", "雨后彩虹"), first.musics.map { it.name })
        assertEquals(listOf(MusicBrType.MP3_128, MusicBrType.MP3_320, MusicBrType.FLAC), first.musics[0].brTypes)

        val second = handler.search("林晓", 2, 4)
        assertEquals(listOf("伞", "晴天的雨"), second.musics.map { it.name })

        assertTrue(handler.search("没有这首歌", 1, 4).musics.isEmpty())
    }

    @Test
    fun anArtistPageListsItsAlbumsAndAnAlbumPageItsSongs() = runBlocking {
        val artist = handler.searchArtists("周远", 1, 10).artists.single()
        assertEquals("6002", artist.id)
        assertEquals("周远", handler.getArtistInfo(artist.id)?.name)

        val albums = handler.queryArtistAlbums(artist.id)
        assertEquals(listOf("公路", "远方的灯"), albums.map { it.albumName })
        assertEquals(listOf("远方的灯"), handler.searchAlbums("远方", 1, 10).albums.map { it.albumName })

        val album = handler.queryAlbumById(albums[0].albumId)
        assertEquals(listOf("公路之歌", "加油站", "落日"), album.musics.map { it.name })
        assertEquals("2020-09-09", album.albumTime)
    }

    @Test
    fun aChartLoadsItsSongs() = runBlocking {
        val songs = handler.getChartSongs("19723756")
        assertEquals(listOf("回家", "落日", "晴天的雨", "纸飞机"), songs.map { it.name })
    }

    @Test
    fun theDownloadUrlFollowsTheChosenQualityAndTheLyricComes() = runBlocking {
        val song = handler.search("晴天", 1, 1).musics.single()
        assertTrue(handler.getDownloadUrl(song.id, MusicBrType.FLAC)!!.endsWith(".flac"))
        assertTrue(handler.getDownloadUrl(song.id, MusicBrType.MP3_320)!!.endsWith(".mp3"))
        assertTrue(handler.getLyric(song.id)!!.contains("[00:01.00]晴天 - 第二句"))
    }
}
