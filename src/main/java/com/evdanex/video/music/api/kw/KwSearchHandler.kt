/*
 * Turns responses from the Kuwo music API into the app's music models. Each network call makes one
 * request through a KwRetrofitClient service, and getBangInfo adds a concurrent cover lookup; the
 * items are then mapped with the shared helpers unescape, fullPic and parseNMInfo or parseFormats.
 * The object keeps no state besides constants, so calls may run in any order. Failure handling
 * differs by call: the searches, queryArtistAlbums and queryAlbumById let exceptions reach the
 * caller, getArtistInfo and getLyric return null, getDownloadUrlResult returns a Failure, and
 * getBangInfo wraps the error in a Result.
 */
package com.evdanex.video.music.api.kw

import android.util.Log
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.AlbumSearchResult
import com.evdanex.video.music.model.Artist
import com.evdanex.video.music.model.ArtistSearchResult
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicSource
import java.util.concurrent.atomic.AtomicInteger
import com.evdanex.video.music.model.MusicBrType as BrType

/**
 * 酷我音乐：搜索（歌曲/专辑/歌手）、歌手与专辑详情、榜单、播放地址、歌词。
 * 手机与 TV 共用。歌曲 id 形如 "MUSIC_123"，取地址与歌词前由调用方去掉前缀。
 */
object KwSearchHandler {

    private const val TAG = "KwSearchHandler"
    /**
     * Image fields may be bare paths; fullPic prefixes them with one of these two bases, depending
     * on whether the picture is an album cover or an artist head.
     */
    private const val ALBUM_PIC_BASE = "http://img1.kwcdn.kuwo.cn/star/albumcover/"
    private const val ARTIST_PIC_BASE = "http://img1.kwcdn.kuwo.cn/star/starheads/"

    // ==================== 搜索 ====================

    suspend fun search(keyword: String, page: Int, pageSize: Int): MusicSearchResult {
        val response = KwRetrofitClient.searchApiService.search(page, pageSize, keyword)
        // Items without musicRid are dropped, so songs can be shorter than pageSize even when more
        // results exist; total is passed on from the response unchanged.
        val songs = response.absList.orEmpty().mapNotNull { item ->
            val rid = item.musicRid ?: return@mapNotNull null
            // allArtistId can list several artists joined by & or commas, and only the first is
            // kept, so "12&34" gives "12"; a missing or non-numeric duration becomes 0.
            MusicSong(
                musicRid = rid,
                name = unescape(item.name),
                artist = unescape(item.artist),
                album = unescape(item.album),
                albumId = item.albumId ?: "",
                albumPic = fullPic(item.webAlbumpicShort, ALBUM_PIC_BASE),
                artistId = item.allArtistId?.split("&", ",")?.firstOrNull() ?: "",
                artistPicUrl = fullPic(item.webArtistpicShort, ARTIST_PIC_BASE),
                duration = item.duration?.toIntOrNull() ?: 0,
                availableQualities = parseNMInfo(item.nMinfo)
            )
        }
        return MusicSearchResult(total = response.total, page = page, pageSize = pageSize, songs = songs)
    }

    suspend fun searchAlbums(keyword: String, page: Int, pageSize: Int): AlbumSearchResult {
        val response = KwRetrofitClient.searchApiService.searchAlbums(page, pageSize, keyword)
        val albums = response.albumList.orEmpty().mapNotNull { toAlbum(it) }
        // Total falls back to the number of albums when the field is missing or not numeric. The
        // third argument is true when a full page came back: with pageSize 20, 20 albums give true
        // and 13 give false.
        return AlbumSearchResult(albums, response.total?.toIntOrNull() ?: albums.size, albums.size >= pageSize)
    }

    suspend fun searchArtists(keyword: String, page: Int, pageSize: Int): ArtistSearchResult {
        val response = KwRetrofitClient.searchApiService.searchArtists(page, pageSize, keyword)
        // Entries without artistid are skipped. The photo prefers htsPicpath over picpath and
        // becomes an empty string when neither is usable; the total and full-page flag below
        // follow the same rule as searchAlbums.
        val artists = response.absList.orEmpty().mapNotNull { item ->
            val id = item.artistid ?: return@mapNotNull null
            Artist(
                id = id,
                name = unescape(item.artist),
                alias = unescape(item.aartist),
                photo = fullPic(item.htsPicpath ?: item.picpath, ARTIST_PIC_BASE) ?: "",
                describe = item.desc ?: "",
                albumCount = item.albumnum?.toIntOrNull() ?: 0
            )
        }
        return ArtistSearchResult(artists, response.total?.toIntOrNull() ?: artists.size, artists.size >= pageSize)
    }

    // ==================== 歌手 / 专辑 ====================

    suspend fun getArtistInfo(artistId: String): Artist? {
        return try {
            val info = KwRetrofitClient.artistApiService.getArtistInfo(artistId)
            // An empty or missing name counts as not found and returns null directly; any request
            // or parse error also gives null, after logging.
            if (info.name.isNullOrEmpty()) return null
            Artist(
                id = info.id ?: artistId,
                name = unescape(info.name),
                alias = unescape(info.aartist),
                photo = fullPic(info.pic, ARTIST_PIC_BASE) ?: "",
                describe = info.desc ?: "",
                albumCount = info.albumNum ?: 0
            )
        } catch (e: Exception) {
            Log.e(TAG, "获取歌手信息失败: $artistId", e)
            null
        }
    }

    /** 歌手图片地址，取不到为 null */
    suspend fun queryArtistById(artistId: String): String? = getArtistInfo(artistId)?.photo?.ifEmpty { null }

    suspend fun queryArtistAlbums(artistId: String): List<Album> {
        // Request and parse errors propagate to the caller; entries without albumid are dropped by
        // toAlbum.
        val response = KwRetrofitClient.artistApiService.getArtistAlbumList(artistId)
        return response.albumList.orEmpty().mapNotNull { toAlbum(it) }
    }

    /** 专辑详情（含歌曲）；请求失败时抛出异常，由调用方提示 */
    suspend fun queryAlbumById(albumId: String): Album {
        val info = KwRetrofitClient.artistApiService.getAlbumInfo(0, 1000, albumId)
        val albumName = unescape(info.name)
        val cover = fullPic(info.img, ALBUM_PIC_BASE) ?: ""
        // Each song id prefers musicrid and otherwise builds "MUSIC_" plus the numeric id, so id
        // 42 becomes "MUSIC_42"; a song with neither is dropped.
        val musics = info.musicList.orEmpty().mapNotNull { item ->
            val rid = item.musicrid ?: item.id?.let { "MUSIC_$it" } ?: return@mapNotNull null
            // Per-song fields fall back to album-level values: an empty album name uses the
            // album's name, a missing albumid uses the requested id, a missing artist list uses
            // info.artistid, and a missing song cover uses the album cover.
            Music(
                id = rid,
                name = unescape(item.name),
                artists = unescape(item.artist),
                album = unescape(item.album).ifEmpty { albumName },
                albumId = item.albumid ?: albumId,
                artistId = item.allartistid?.split("&", ",")?.firstOrNull() ?: (info.artistid ?: ""),
                artistPicUrl = fullPic(item.webArtistpicShort, ARTIST_PIC_BASE) ?: "",
                coverUrl = fullPic(item.webAlbumpicShort, ALBUM_PIC_BASE) ?: cover,
                duration = item.duration?.toIntOrNull() ?: 0,
                source = MusicSource.KUWO,
                brTypes = parseNMInfo(item.nMinfo)
            )
        }
        // albumId prefers the id returned by the server and otherwise keeps the requested one.
        return Album(
            albumId = info.albumid ?: albumId,
            albumName = albumName,
            albumTime = info.pub ?: "",
            albumDescribe = unescape(info.info),
            albumArtist = unescape(info.artist),
            albumArtistId = info.artistid ?: "",
            albumImg = cover,
            musics = musics
        )
    }

    // ==================== 榜单 ====================

    /**
     * 榜单歌曲：先取榜单列表（进度 0%），再并发取每首歌的封面（进度按完成数到 100%）
     */
    suspend fun getBangInfo(bangId: String, page: Int, pageSize: Int, onProgress: ((Int) -> Unit)? = null): Result<List<Music>> {
        return try {
            // Progress 0 is reported before the request, so a listener sees the start even if the
            // request then fails.
            onProgress?.invoke(0)
            val response = KwRetrofitClient.searchApiService.getBangInfo(bangId = bangId, page = page, pageSize = pageSize)
            val items = response.musiclist.orEmpty()
            // Covers are fetched only when the chart has items. kwCoverMap gets a fresh counter
            // and the same progress callback, and its map is read below by each item's id, so a
            // song missing from the map gets an empty cover.
            val covers = if (items.isEmpty()) emptyMap() else kwCoverMap(items, AtomicInteger(0), onProgress)
            // Reached only when both the list request and the cover step succeed; a failure skips
            // the final 100.
            onProgress?.invoke(100)
            // Ids get the MUSIC_ prefix used across this object. Qualities come from nMinfo when
            // it is present and from the formats string otherwise.
            Result.success(items.map { item ->
                Music(
                    id = "MUSIC_${item.id}",
                    name = unescape(item.name),
                    artists = unescape(item.artist),
                    album = unescape(item.album),
                    albumId = item.albumid,
                    artistId = item.artistid,
                    coverUrl = covers[item.id] ?: "",
                    duration = item.duration.toIntOrNull() ?: 0,
                    source = MusicSource.KUWO,
                    brTypes = if (!item.nMinfo.isNullOrBlank()) parseNMInfo(item.nMinfo) else parseFormats(item.formats)
                )
            })
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops, instead of turning into
            // Result.failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.e(TAG, "获取榜单失败: $bangId", e)
            Result.failure(e)
        }
    }

    /**
     * Asks for page 0 with 100 items and turns a failed Result back into a thrown exception.
     */
    suspend fun getChartSongs(bangId: String): List<Music> = getBangInfo(bangId, 0, 100).getOrThrow()

    // ==================== 播放地址 / 歌词 ====================

    suspend fun getDownloadUrl(rid: String, br: BrType): String? =
        (getDownloadUrlResult(rid, br) as? KwUrlResolveResult.Success)?.url

    suspend fun getDownloadUrlResult(rid: String, br: BrType): KwUrlResolveResult {
        return try {
            // toKwBr converts the app-wide quality to the level type this request takes before its
            // br value is sent.
            val response = KwRetrofitClient.mobiApiService.getDownloadUrl(musicId = rid, br = toKwBr(br).br)
            val url = response.data?.url
            // The code is checked before the URL, so a non-200 response gives a Failure carrying
            // its code and message even if data holds a URL. A 200 with a blank or missing URL
            // gives the no-address Failure.
            when {
                response.code != 200 -> KwUrlResolveResult.Failure("获取播放地址失败(${response.code}): ${response.msg ?: ""}")
                url.isNullOrBlank() -> KwUrlResolveResult.Failure("无可用播放地址")
                else -> KwUrlResolveResult.Success(url)
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取播放地址失败: $rid", e)
            KwUrlResolveResult.Failure("获取播放地址失败: ${e.message}")
        }
    }

    suspend fun getLyric(rid: String): String? {
        return try {
            // use closes the response body after reading it as text; a blank lyric becomes null,
            // the same as a failed request.
            KwRetrofitClient.lyricDirectApiService.getLyric(rid).use { it.string() }.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Log.e(TAG, "获取歌词失败: $rid", e)
            null
        }
    }

    // ==================== 转换 ====================

    private fun toAlbum(item: KwAlbumListItem): Album? {
        // Albums without albumid return null so mapNotNull drops them; other missing fields become
        // empty strings.
        val id = item.albumid ?: return null
        return Album(
            albumId = id,
            albumName = unescape(item.name),
            albumTime = item.pub ?: "",
            albumDescribe = unescape(item.info),
            albumArtist = unescape(item.artist),
            albumArtistId = item.artistid ?: "",
            albumImg = fullPic(item.pic, ALBUM_PIC_BASE) ?: ""
        )
    }

    /**
     * The import renames the model's MusicBrType to BrType, so the unaliased MusicBrType returned
     * here is a different type from this package. The when covers all five BrType values without
     * an else branch.
     */
    private fun toKwBr(br: BrType): MusicBrType = when (br) {
        BrType.MP3_128 -> MusicBrType.STANDARD
        BrType.MP3_192 -> MusicBrType.HIGH
        BrType.MP3_320 -> MusicBrType.SUPER
        BrType.FLAC -> MusicBrType.LOSSLESS
        BrType.FLAC_HR -> MusicBrType.HI_RES
    }

    /**
     * N_MINFO: "level:ff,bitrate:2000,format:flac,size:27.9Mb;level:p,bitrate:320,format:mp3,size:9.1Mb;..."
     */
    internal fun parseNMInfo(nMinfo: String?): List<BrType> {
        // Null or blank input gives an empty list.
        if (nMinfo.isNullOrBlank()) return emptyList()
        // Entries are split on semicolons and fields on commas, and each field is cut at its first
        // colon. With the example above, bitrate 2000 maps to FLAC and 320 to MP3_320. An entry
        // without a numeric bitrate, such as the empty one after a trailing semicolon, is skipped,
        // and distinct removes repeats such as two entries both at 320.
        return nMinfo.split(";").mapNotNull { entry ->
            val fields = entry.split(",").mapNotNull { kv ->
                val i = kv.indexOf(':')
                // i > 0 drops fields that have no colon or an empty key.
                if (i > 0) kv.substring(0, i).trim() to kv.substring(i + 1).trim() else null
            }.toMap()
            val bitrate = fields["bitrate"]?.toIntOrNull() ?: return@mapNotNull null
            // Thresholds are checked from the highest down, so 999 maps to MP3_320 and any bitrate
            // below 128 adds nothing.
            when {
                bitrate >= 4000 -> BrType.FLAC_HR
                bitrate >= 2000 -> BrType.FLAC
                bitrate >= 320 -> BrType.MP3_320
                bitrate >= 192 -> BrType.MP3_192
                bitrate >= 128 -> BrType.MP3_128
                else -> null
            }
        }.distinct().sortedWith(NMInfoOrdinalComparator())
    }

    /** 榜单的 formats 字段，如 "MP3128|MP3192|MP3H|ALFLAC|HIRFLAC" */
    private fun parseFormats(formats: String?): List<BrType> {
        if (formats.isNullOrBlank()) return emptyList()
        return formats.split("|").mapNotNull {
            // Tokens are trimmed and upper-cased before matching, so " mp3h" still maps to
            // MP3_320. Unknown tokens are ignored, and repeats are removed afterwards.
            when (it.trim().uppercase()) {
                "MP3128" -> BrType.MP3_128
                "MP3192" -> BrType.MP3_192
                "MP3H" -> BrType.MP3_320
                "ALFLAC", "FLAC" -> BrType.FLAC
                "HIRFLAC" -> BrType.FLAC_HR
                else -> null
            }
        }.distinct().sortedWith(FormatsOrdinalComparator())
    }

    /**
     * Blank paths give null so each caller picks its own fallback. Anything already starting with
     * http, including https, is returned as is. Otherwise leading slashes are trimmed, so
     * "/a/b.jpg" becomes the base plus "a/b.jpg".
     */
    private fun fullPic(path: String?, base: String): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http") -> path
        else -> base + path.trimStart('/')
    }

    /** 酷我接口把 & 和空格转义为 &amp; 与 &nbsp; */
    private fun unescape(text: String?): String =
        text.orEmpty().replace("&nbsp;", " ").replace("&amp;", "&").replace("&quot;", "\"").replace("&#039;", "'")
}
