/*
 * Fetches NetEase Cloud Music data and maps it to the app's models through a single instance
 * created by getInstance. Most calls go through executeWithRetry, which runs a request against the
 * current API base URL of NeteaseRetrofitClient and moves to the next URL on failure.
 * getDownloadUrl then falls back to an optional extended download service, while the fetchLocal
 * methods instead post encrypted weapi requests straight to the official host through weapiPost.
 * The converters convertAlbumSongToMusic, convertHotAlbumItem and formatPublishTime are shared by
 * these paths.
 */
package com.evdanex.video.music.api.netease

import android.content.Context
import android.util.Log
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.AlbumSearchResult
import com.evdanex.video.music.model.Artist
import com.evdanex.video.music.model.ArtistSearchResult
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSearchResult
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.settings.MusicSettingsManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * 网易云音乐：搜索、歌手/专辑详情、歌单（榜单）、播放地址、歌词。
 * 请求走 NeteaseRetrofitClient 的 API 地址列表（设置项 neteaseApiUrls），失败时按顺序切换到下一个地址重试；
 * fetchLocal* 为本地直连（weapi 加密直接请求官方接口），直连失败返回 null，由调用方改走 API 地址列表。
 */
class NeteaseSearchHandler private constructor(context: Context) {

    companion object {
        private const val TAG = "NeteaseSearchHandler"
        private const val DIRECT_BASE = "https://music.163.com/weapi/"
        private const val SONG_DETAIL_BATCH = 100

        /**
         * Double-checked locking: the volatile read lets later callers skip the lock, and the
         * second null check inside synchronized stops two threads from each building an instance.
         */
        @Volatile
        private var instance: NeteaseSearchHandler? = null

        fun getInstance(context: Context): NeteaseSearchHandler {
            return instance ?: synchronized(this) {
                // Only the application context reaches the constructor, so a passed Activity is
                // not kept by the shared instance.
                instance ?: NeteaseSearchHandler(context.applicationContext).also { instance = it }
            }
        }
    }

    private val appContext = context.applicationContext
    private val retrofitClient = NeteaseRetrofitClient.getInstance(appContext)
    private val settingsManager = MusicSettingsManager.getInstance(appContext)
    private val gson = Gson()

    /**
     * This is a getter rather than a stored field, so each access returns the service for
     * whichever base URL is current after a switch.
     */
    val neteaseApiService: NeteaseApiService
        get() = retrofitClient.getApiService()

    /**
     * 在当前 API 地址上执行请求，失败则切换到下一个地址，最多把列表中的每个地址都试一遍
     */
    suspend fun <T> executeWithRetry(block: suspend (NeteaseApiService) -> T): T {
        // There is one attempt per configured URL, and at least one even when the list is empty;
        // with three URLs, a request is tried up to three times.
        val attempts = retrofitClient.getApiUrls().size.coerceAtLeast(1)
        var lastError: Exception? = null
        repeat(attempts) { attempt ->
            try {
                // This return leaves executeWithRetry itself with the first successful result,
                // which ends the loop.
                return block(retrofitClient.getApiService())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "请求失败(${retrofitClient.getCurrentBaseUrl()}, 第${attempt + 1}次): ${e.message}")
                // A false result from switchToNextUrl does not end the loop: return@repeat only
                // finishes this attempt, and the remaining attempts still run against whichever
                // URL is current.
                if (!retrofitClient.switchToNextUrl()) return@repeat
            }
        }
        // Reached only after every attempt has failed, and rethrows the last error.
        throw lastError ?: IllegalStateException("没有可用的网易云 API 地址")
    }

    // ==================== 搜索 / 专辑 / 歌手 ====================

    suspend fun searchArtists(keyword: String, page: Int, pageSize: Int): ArtistSearchResult =
        NeteaseArtistSearch(keyword, page, pageSize, this).run()

    suspend fun queryAlbumById(albumId: String): Album = queryAlbumById(albumId, this)

    suspend fun queryArtistAlbums(artistId: String): List<Album> = queryArtistAlbums(artistId, this)

    suspend fun getArtistInfo(artistId: String): Artist? {
        return try {
            // artistId must be numeric: toLong throws for anything else, and the catch below turns
            // that into null, as it does for request failures.
            val response = executeWithRetry { it.getArtistDetail(mapOf("id" to artistId.toLong()), System.currentTimeMillis()) }
            val info = response.data?.artist
            // A non-200 code or a missing artist gives null.
            if (response.code != 200 || info == null) return null
            Artist(
                id = artistId,
                name = info.name ?: "",
                alias = info.alias?.joinToString(",") ?: "",
                photo = info.cover ?: "",
                describe = info.briefDesc ?: "",
                albumCount = info.albumSize ?: 0
            )
        } catch (e: Exception) {
            Log.e(TAG, "获取歌手信息失败: $artistId", e)
            null
        }
    }

    suspend fun getArtistCover(artistId: String): String? = getArtistInfo(artistId)?.photo?.ifEmpty { null }

    // ==================== 歌单 / 榜单 ====================

    /**
     * 歌单详情：先取歌单曲目 id（进度 10%），再分批取歌曲详情（进度 10%→100%），按原顺序返回
     */
    suspend fun getPlaylistDetail(playlistId: Long, onProgress: ((Int) -> Unit)? = null): Result<List<Music>> {
        return try {
            val detail = executeWithRetry { it.fetchPlaylistDetail(mapOf("id" to playlistId)) }
            if (detail.code != 200) return Result.failure(Exception("获取歌单失败，错误码: ${detail.code}"))
            // Only track ids are read here; the full song data comes from the batch requests
            // below.
            val ids = detail.playlist?.tracks.orEmpty().map { it.id.toString() }
            onProgress?.invoke(10)
            // An empty playlist succeeds with an empty list, and progress never goes past 10.
            if (ids.isEmpty()) return Result.success(emptyList())
            // 250 ids give batches of 100, 100 and 50.
            val batches = ids.chunked(SONG_DETAIL_BATCH)
            // coroutineScope returns only after the batch work inside it has finished, and a
            // failure there cancels the rest and reaches the catch below.
            val results = coroutineScope { fetchPlaylistBatches(this, batches, AtomicInteger(0), onProgress) }
            // Results are sorted on each pair's first value before flattening; songs that fail the
            // checks in convertAlbumSongToMusic are dropped.
            val musics = results.sortedBy { it.first }.flatMap { (_, response) ->
                response.songs.orEmpty().mapNotNull { convertAlbumSongToMusic(it, null) }
            }
            Result.success(musics)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "获取歌单失败: $playlistId", e)
            Result.failure(e)
        }
    }

    /**
     * The id is parsed outside any try, so a non-numeric id throws NumberFormatException, and
     * getOrThrow rethrows a failed Result.
     */
    suspend fun getPlaylistSongs(playlistId: String): List<Music> = getPlaylistDetail(playlistId.toLong()).getOrThrow()

    suspend fun getChartSongs(chartId: String): List<Music> = getPlaylistSongs(chartId)

    // ==================== 播放地址 / 歌词 ====================

    suspend fun getDownloadUrl(musicId: String, br: MusicBrType): String? {
        // Lossy levels send their own bitrate, and both lossless levels send the same value,
        // 999000.
        val bitrate = when (br) {
            MusicBrType.MP3_128, MusicBrType.MP3_192, MusicBrType.MP3_320 -> br.bitrate
            MusicBrType.FLAC, MusicBrType.FLAC_HR -> 999000
        }
        val url = try {
            // A non-numeric musicId fails toLong inside this try and is logged; the raw id then
            // still goes to the extended fallback.
            val request = DownloadUrlRequest(musicId.toLong(), bitrate)
            val response = executeWithRetry { it.getDownloadUrl(mapOf("id" to request.id, "br" to request.br), System.currentTimeMillis()) }
            // The URL is kept only when the code is 200 and the URL is not blank; otherwise null
            // sends the call to the fallback.
            response.data?.url?.takeIf { response.code == 200 && it.isNotBlank() }
        } catch (e: Exception) {
            Log.e(TAG, "获取下载地址失败: $musicId", e)
            null
        }
        return url ?: getExtendedDownloadUrl(musicId, bitrate)
    }

    /**
     * 扩展下载地址（设置项，默认开启）：GET {url}?id=&br=，响应 JSON 的 url 字段（或 data.url）
     */
    private fun getExtendedDownloadUrl(musicId: String, bitrate: Int): String? {
        // Returns null when the setting is off or when the configured base cannot be parsed as an
        // HTTP URL.
        if (!settingsManager.isNeteaseUseExtendedDownload) return null
        val base = settingsManager.neteaseExtendedDownloadUrl.toHttpUrlOrNull() ?: return null
        return try {
            val url = base.newBuilder().addQueryParameter("id", musicId).addQueryParameter("br", bitrate.toString()).build()
            // This is a blocking call on the caller's thread, since the function is not suspend;
            // use closes the response.
            retrofitClient.getHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                // A non-success status or a missing body gives null; a body that is not a JSON
                // object throws and ends in the catch.
                val json = JsonParser.parseString(response.body?.string() ?: return null).asJsonObject
                val direct = json.get("url")?.takeIf { it.isJsonPrimitive }?.asString
                // A top-level url wins over data.url, and only values starting with http are
                // accepted, so a relative path gives null.
                val nested = json.getAsJsonObject("data")?.get("url")?.takeIf { it.isJsonPrimitive }?.asString
                (direct ?: nested)?.takeIf { it.startsWith("http") }
            }
        } catch (e: Exception) {
            Log.e(TAG, "扩展下载地址获取失败: $musicId", e)
            null
        }
    }

    suspend fun getLyric(musicId: String): String? {
        return try {
            // A non-numeric id fails here and returns null through the catch.
            val request = LyricRequest(musicId.toLong())
            val response = executeWithRetry {
                it.getLyric(mapOf("id" to request.id, "lv" to request.lv, "tv" to request.tv), System.currentTimeMillis())
            }
            // The lyric is kept only when the code is 200 and the text is not blank.
            response.lrc?.lyric?.takeIf { response.code == 200 && it.isNotBlank() }
        } catch (e: Exception) {
            Log.e(TAG, "获取歌词失败: $musicId", e)
            null
        }
    }

    // ==================== 本地直连 ====================

    private fun weapiPost(path: String, params: Map<String, Any>): String? {
        return try {
            // The params are serialized to JSON and encrypted into the two form fields, params and
            // encSecKey, that are posted below.
            val (encText, encSecKey) = NeteaseEncryptionUtils.encryptParams(gson.toJson(params))
            val body = FormBody.Builder().add("params", encText).add("encSecKey", encSecKey).build()
            val request = Request.Builder().url(DIRECT_BASE + path).post(body)
                .header("Referer", "https://music.163.com/")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build()
            // This is a blocking request. A non-success status, a missing body or any thrown error
            // gives null, and errors are logged only at debug level.
            retrofitClient.getHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            Log.d(TAG, "本地直连失败($path): ${e.message}")
            null
        }
    }

    fun <T> fetchLocalCloudsearch(type: Int, keyword: String, page: Int, pageSize: Int, clazz: Class<T>): T? {
        // page is 1-based here: page 3 with pageSize 20 gives offset 40.
        val text = weapiPost(
            "cloudsearch/get/web",
            mapOf("s" to keyword, "type" to type, "limit" to pageSize, "offset" to (page - 1) * pageSize)
        ) ?: return null
        // A parse error gives null, the same as a failed post.
        return try { gson.fromJson(text, clazz) } catch (_: Exception) { null }
    }

    /**
     * A non-numeric type string falls back to 1, and a response whose code is not 200 becomes
     * null.
     */
    fun fetchLocalSearch(keyword: String, page: Int, pageSize: Int, type: String): NeteaseSearchResponse? =
        fetchLocalCloudsearch(type.toIntOrNull() ?: 1, keyword, page, pageSize, NeteaseSearchResponse::class.java)
            ?.takeIf { it.code == 200 }

    fun fetchLocalAlbumDetail(albumId: String): NeteaseAlbumInfoResponse? {
        val text = weapiPost("v1/album/$albumId", emptyMap()) ?: return null
        return try { gson.fromJson(text, NeteaseAlbumInfoResponse::class.java)?.takeIf { it.code == 200 } } catch (_: Exception) { null }
    }

    fun fetchLocalArtistAlbums(artistId: String): List<Album>? {
        // Asks for up to 1000 albums from offset 0 in one call; a parse failure or a non-200 code
        // gives null.
        val text = weapiPost("artist/albums/$artistId", mapOf("limit" to 1000, "offset" to 0, "total" to true)) ?: return null
        val response = try { gson.fromJson(text, NeteaseArtistAlbumsResponse::class.java) } catch (_: Exception) { null }
        if (response == null || response.code != 200) return null
        // Albums with id 0 or an empty name are dropped by convertHotAlbumItem.
        return response.hotAlbums.orEmpty().mapNotNull { convertHotAlbumItem(it) }
    }

    // ==================== 转换 ====================

    fun parseSearchResponse(response: NeteaseSearchResponse, pageSize: Int): MusicSearchResult {
        val songs = response.result?.songs.orEmpty().mapNotNull { convertAlbumSongToMusic(it, null) }
        // The third argument compares the raw song count before filtering with pageSize, so a page
        // of 20 still counts as full even if some songs were dropped; songCount defaults to 0.
        return MusicSearchResult(songs, response.result?.songCount ?: 0, (response.result?.songs?.size ?: 0) >= pageSize)
    }

    fun convertAlbumSongToMusic(song: NeteaseSong, albumInfo: NeteaseAlbumInfo?): Music? {
        // Songs with id 0 or an empty name return null.
        if (song.id == 0L || song.name.isEmpty()) return null
        // A quality is listed when either the song's own level or its privilege entry has a
        // positive size; the list is built from lowest to highest, so the order is fixed.
        val qualities = buildList {
            if (song.l.hasSize() || song.privilege?.l.hasSize()) add(MusicBrType.MP3_128)
            if (song.m.hasSize() || song.privilege?.m.hasSize()) add(MusicBrType.MP3_192)
            if (song.h.hasSize() || song.privilege?.h.hasSize()) add(MusicBrType.MP3_320)
            if (song.sq.hasSize() || song.privilege?.sq.hasSize()) add(MusicBrType.FLAC)
            if (song.hr.hasSize() || song.privilege?.hr.hasSize()) add(MusicBrType.FLAC_HR)
        }
        val firstArtist = song.artists?.firstOrNull()
        // Album name and id prefer the song's own album, then albumInfo; an empty name or an id of
        // 0 falls through, and with neither the id becomes "0". Duration is divided by 1000 and
        // cut to a whole number, so 215999 becomes 215.
        return Music(
            id = song.id.toString(),
            name = song.name,
            artists = song.artists?.joinToString("/") { it.name } ?: "",
            album = song.al?.name?.ifEmpty { null } ?: albumInfo?.name ?: "",
            albumId = (song.al?.id?.takeIf { it != 0L } ?: albumInfo?.id ?: 0L).toString(),
            artistId = firstArtist?.id?.toString() ?: "",
            coverUrl = song.al?.picUrl ?: albumInfo?.picUrl ?: "",
            duration = (song.duration / 1000).toInt(),
            source = MusicSource.NETEASE,
            brTypes = qualities
        )
    }

    /**
     * Null-safe, so an absent level counts as having no size.
     */
    private fun NeteaseQualityLevel?.hasSize(): Boolean = this != null && size > 0

    fun convertHotAlbumItem(item: NeteaseHotAlbumItem): Album? {
        if (item.id == 0L || item.name.isEmpty()) return null
        return Album(
            albumId = item.id.toString(),
            albumName = item.name,
            albumTime = formatPublishTime(item.publishTime),
            albumDescribe = item.description ?: "",
            albumArtist = item.artist?.name ?: "",
            albumArtistId = item.artist?.id?.toString() ?: "",
            albumImg = item.picUrl ?: ""
        )
    }

    /**
     * Zero or negative times give an empty string. Otherwise the epoch-millisecond value is
     * formatted as year-month-day in the device's default locale and time zone, so the same value
     * can show a different day on devices in different zones.
     */
    fun formatPublishTime(publishTime: Long): String =
        if (publishTime <= 0L) "" else SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(publishTime))
}
