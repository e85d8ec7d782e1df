/*
 * Declares the Retrofit calls to the music web API. Each is a suspend POST with a request body and
 * a "t" query timestamp, and each returns a parsed response object. Paths have no leading slash,
 * so Retrofit resolves them against the base URL's path.
 */
package com.evdanex.video.music.api.netease

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface NeteaseApiService {

    /**
     * search, searchAlbums and searchArtists all post to the same cloudsearch path with the same
     * SearchRequest type. Only the declared return type differs, so the request contents must ask
     * for the kind of result that type is built to parse.
     */
    @POST("cloudsearch")
    suspend fun search(
        @Body request: SearchRequest,
        @Query("t") timestamp: Long
    ): NeteaseSearchResponse

    @POST("cloudsearch")
    suspend fun searchAlbums(
        @Body request: SearchRequest,
        @Query("t") timestamp: Long
    ): NeteaseSearchAlbumResponse

    @POST("cloudsearch")
    suspend fun searchArtists(
        @Body request: SearchRequest,
        @Query("t") timestamp: Long
    ): NeteaseSearchArtistResponse

    @POST("artist/album")
    suspend fun getArtistAlbums(
        @Body request: Map<String, @JvmSuppressWildcards Any>,
        @Query("t") timestamp: Long
    ): NeteaseArtistAlbumsResponse

    @POST("album")
    suspend fun getAlbum(
        @Body request: Map<String, @JvmSuppressWildcards Any>,
        @Query("t") timestamp: Long
    ): NeteaseAlbumInfoResponse

    @POST("song/detail")
    suspend fun getSongDetail(
        @Body request: Map<String, @JvmSuppressWildcards Any>,
        @Query("t") timestamp: Long
    ): NeteaseSongDetailResponse

    @POST("song/download/url")
    suspend fun getDownloadUrl(
        @Body request: Map<String, @JvmSuppressWildcards Any>,
        @Query("t") timestamp: Long
    ): NeteaseDownloadUrlResponse

    @POST("artist/detail")
    suspend fun getArtistDetail(
        @Body request: Map<String, @JvmSuppressWildcards Any>,
        @Query("t") timestamp: Long
    ): NeteaseArtistDetailResponse

    @POST("lyric")
    suspend fun getLyric(
        @Body request: Map<String, @JvmSuppressWildcards Any>,
        @Query("t") timestamp: Long
    ): NeteaseLyricResponse

    /**
     * Only getToplists and getPlaylistDetail default the timestamp, evaluated at each call.
     * getToplists also defaults to an empty body, so it can be called with no arguments.
     */
    @POST("toplist")
    suspend fun getToplists(
        @Body request: Map<String, @JvmSuppressWildcards Any> = emptyMap(),
        @Query("t") timestamp: Long = System.currentTimeMillis()
    ): NeteaseToplistResponse

    @POST("playlist/detail")
    suspend fun getPlaylistDetail(
        @Body request: Map<String, @JvmSuppressWildcards Any>,
        @Query("t") timestamp: Long = System.currentTimeMillis()
    ): NeteasePlaylistDetailResponse
}
