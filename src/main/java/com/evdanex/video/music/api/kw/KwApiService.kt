/*
 * Declares Retrofit endpoints for the Kuwo music service as suspend functions: song, album and
 * artist search, artist and album details, chart menus and chart contents, track details, playback
 * URLs, lyrics and cover images. Fixed query parameters are written into each @GET path, and the
 * caller supplies paging, ids and keywords through @Query arguments. Endpoints with an absolute
 * URL in @GET ignore the Retrofit base URL, while relative ones resolve against it. Most calls map
 * JSON into Kw* response types, but lyrics and images return raw bodies for the caller to parse.
 */
package com.evdanex.video.music.api.kw

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface KwApiService {

    /**
     * Several hosts are listed because relative paths such as music.pay, mobi.s and newlyric.lrc
     * resolve against the base URL of the Retrofit instance, so each call needs an instance built
     * with the host that serves it.
     */
    companion object {
        const val BASE_URL = "http://search.kuwo.cn/"
        const val ARTIST_URL = "https://search.kuwo.cn/"
        const val MOBI_URL = "https://mobi.kuwo.cn/"
        const val PAY_URL = "http://musicpay.kuwo.cn/"
        const val LYRIC_URL = "http://newlyric.kuwo.cn/"
        /**
         * LYRIC_BASE holds the same value as LYRIC_URL.
         */
        const val LYRIC_BASE = "http://newlyric.kuwo.cn/"
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    }

    /**
     * ft=music selects songs; pn is the page, rn the page size, and the keyword goes in the all
     * parameter.
     */
    @Headers("User-Agent: $USER_AGENT")
    @GET("r.s?client=kt&encoding=utf8&rformat=json&mobi=1&vipver=1&correct=1&ft=music")
    suspend fun search(
        @Query("pn") page: Int,
        @Query("rn") pageSize: Int,
        @Query("all") keyword: String
    ): KwSearchResponse

    /**
     * Same query as search, with only ft changed to album.
     */
    @Headers("User-Agent: $USER_AGENT")
    @GET("r.s?client=kt&encoding=utf8&rformat=json&mobi=1&vipver=1&correct=1&ft=album")
    suspend fun searchAlbums(
        @Query("pn") page: Int,
        @Query("rn") pageSize: Int,
        @Query("all") keyword: String
    ): KwSearchAlbumResponse

    /**
     * Same query as search, with ft changed to artist.
     */
    @Headers("User-Agent: $USER_AGENT")
    @GET("r.s?client=kt&encoding=utf8&rformat=json&mobi=1&vipver=1&correct=1&ft=artist")
    suspend fun searchArtists(
        @Query("pn") page: Int,
        @Query("rn") pageSize: Int,
        @Query("all") keyword: String
    ): KwSearchArtistResponse

    @Headers("User-Agent: $USER_AGENT")
    @GET("r.s?stype=artistinfo&encoding=utf8&pcjson=1")
    suspend fun getArtistInfo(@Query("artistid") artistId: String): KwArtistInfoResponse

    @Headers("User-Agent: $USER_AGENT")
    @GET("r.s?stype=artist2music&sortby=0&alflac=1&show_copyright_off=1&pcmp4=1&encoding=utf8&plat=pc&thost=search.kuwo.cn&vipver=MUSIC_9.1.1.2_BCS2&devid=38668888&newver=1&pcjson=1")
    suspend fun getArtistSongList(
        @Query("pn") page: Int,
        @Query("rn") pageSize: Int,
        @Query("artistid") artistId: String
    ): KwArtistSongListResponse

    /**
     * pn=0 and rn=10000 are fixed in the path, so the whole album list comes back in one request
     * with no paging arguments.
     */
    @Headers("User-Agent: $USER_AGENT")
    @GET("r.s?pn=0&rn=10000&stype=albumlist&sortby=1&alflac=1&show_copyright_off=1&pcmp4=1&encoding=utf8&plat=pc&thost=search.kuwo.cn&vipver=MUSIC_9.1.1.2_BCS2&devid=38668888&pcjson=1")
    suspend fun getArtistAlbumList(@Query("artistid") artistId: String): KwArtistAlbumListResponse

    @Headers("User-Agent: $USER_AGENT")
    @GET("r.s?stype=albuminfo&show_copyright_off=1&alflac=1&pcmp4=1&encoding=utf8&plat=pc&vipver=MUSIC_9.1.1.2_BCS2&devid=38668888&newver=1&pcjson=1")
    suspend fun getAlbumInfo(
        @Query("pn") page: Int,
        @Query("rn") pageSize: Int,
        @Query("albumid") albumId: String
    ): KwAlbumInfoResponse

    /**
     * The absolute URL bypasses the base URL, and no User-Agent header is set here.
     */
    @GET("http://m.kuwo.cn/newh5app/api/mobile/v1/typelist/rank")
    suspend fun getBangMenu(): KwBangMenuResponse

    /**
     * The defaulted parameters come before the required bangId, page and pageSize, so callers must
     * pass those three by name.
     */
    @GET("http://kbangserver.kuwo.cn/ksong.s")
    suspend fun getBangInfo(
        @Query("from") from: String = "pc",
        @Query("fmt") fmt: String = "json",
        @Query("type") type: String = "bang",
        @Query("data") data: String = "content",
        @Query("id") bangId: String,
        @Query("pn") page: Int,
        @Query("rn") pageSize: Int,
        @Query("show_copyright_off") showCopyrightOff: Int = 0,
        @Query("pcmp4") pcmp4: Int = 1,
        @Query("isbang") isbang: Int = 1
    ): KwBangInfoResponse

    /**
     * Quality defaults to H when the caller does not pass one.
     */
    @Headers("User-Agent: $USER_AGENT")
    @GET("music.pay")
    suspend fun getMusicDetail(
        @Query("ids") musicId: String,
        @Query("quality") quality: String = "H"
    ): KwMusicDetailResponse

    /**
     * Only rid and br are required; every other parameter has a default.
     */
    @Headers("User-Agent: $USER_AGENT")
    @GET("mobi.s")
    suspend fun getDownloadUrl(
        @Query("f") f: String = "web",
        @Query("user") user: String = "0",
        @Query("source") source: String = "kwplayer_ar_5.0.0.0_B_jiakong_vh.apk",
        @Query("type") type: String = "convert_url_with_sign",
        @Query("rid") musicId: String,
        @Query("br") br: String
    ): KwDownloadUrlResponse

    /**
     * Returns the raw OkHttp body, so the caller must read and close it.
     */
    @Headers("User-Agent: $USER_AGENT")
    @GET("newlyric.lrc")
    suspend fun getLyric(@Query("id") musicId: String): okhttp3.ResponseBody

    /**
     * Size defaults to 500, and the raw body must be read and closed by the caller.
     */
    @Headers("User-Agent: $USER_AGENT")
    @GET("http://artistpicserver.kuwo.cn/pic.web")
    suspend fun getSongImage(
        @Query("prod") prod: String = "kwplayer_ar_11.3.4.1",
        @Query("corp") corp: String = "kuwo",
        @Query("source") source: String = "kwplayer_ar_11.3.4.1_hw.apk",
        @Query("type") type: String = "rid_pic",
        @Query("pictype") pictype: String = "url",
        @Query("content") content: String = "list",
        @Query("size") size: Int = 500,
        @Query("rid") musicId: String,
        @Query("jfencv") jfencv: String = "user,android_id"
    ): okhttp3.ResponseBody
}
