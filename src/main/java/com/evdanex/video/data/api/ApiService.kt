/*
 * Declares the Retrofit interface for the video site's HTTP API: each suspend function becomes one
 * request, resolved against BASE_URL, and its body is decoded into the model type it returns. Most
 * endpoints send their arguments as URL query parameters, and Retrofit leaves out any query
 * parameter whose value is null. The three that send form fields are marked FormUrlEncoded and
 * posted. Several functions call the same path and differ only in the "ac" value and the filters
 * they pass. The user-related calls carry no user identifier in their parameters.
 */
package com.evdanex.video.data.api

import com.evdanex.video.data.model.ActorListResponse
import com.evdanex.video.data.model.ArtListResponse
import com.evdanex.video.data.model.CommentActionResponse
import com.evdanex.video.data.model.CommentResponse
import com.evdanex.video.data.model.FavoriteListResponse
import com.evdanex.video.data.model.FavoriteResponse
import com.evdanex.video.data.model.GbookResponse
import com.evdanex.video.data.model.ScoreResponse
import com.evdanex.video.data.model.TypeListResponse
import com.evdanex.video.data.model.UserInfoResponse
import com.evdanex.video.data.model.VodDetailResponse
import com.evdanex.video.data.model.VodListResponseNew
import com.evdanex.video.data.model.WatchHistoryResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    companion object {
        /**
         * Must end in "/" for Retrofit to accept it, and the endpoint paths below have no leading
         * slash, so they are appended after it.
         */
        const val BASE_URL = "https://video.example/"
    }

    /**
     * Looks up one video by numeric id on the vod module, unlike getVodDetailNew, which uses the
     * provide path and a string of ids.
     */
    @GET("api.php/vod/get_detail")
    suspend fun getVodDetail(
        @Query("vod_id") vodId: Int
    ): VodDetailResponse

    /**
     * Paged with page and limit; with the defaults, the first ten comments are requested.
     */
    @GET("api.php/comment/get_vod_comments")
    suspend fun getVodComments(
        @Query("vod_id") vodId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): CommentResponse

    /**
     * Records progress with a GET request; sid and nid default to 1 when the caller does not say
     * which source or episode slot was watched.
     */
    @GET("api.php/user/save_history")
    suspend fun saveWatchHistory(
        @Query("vod_id") vodId: Int,
        @Query("vod_name") vodName: String,
        @Query("episode_name") episodeName: String,
        @Query("sid") sid: Int = 1,
        @Query("nid") nid: Int = 1
    ): CommentActionResponse

    /**
     * Sends vod_id and content as form fields in the request body, not in the URL, and decodes the
     * same GbookResponse shape as the guestbook list.
     */
    @FormUrlEncoded
    @POST("api.php/gbook/report")
    suspend fun submitReport(
        @Field("vod_id") vodId: Int,
        @Field("content") content: String
    ): GbookResponse

    /**
     * The guestbook's messages, newest first, each with the administrator's reply.
     */
    @GET("api.php/gbook/get_list")
    suspend fun getGbookList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): GbookResponse

    /**
     * With only typeId = 2 and page = 3 given, this sends ac=videolist, limit=20, type=2, pg=3 and
     * sort_direction=desc. All the null filters (wd, level, class, area, year, sort) are dropped
     * from the query.
     */
    @GET("api.php/provide/vod/")
    suspend fun getVodListNew(
        @Query("ac") ac: String = "videolist",
        @Query("limit") limit: Int = 20,
        @Query("type") typeId: Int? = null,
        @Query("wd") keyword: String? = null,
        @Query("pg") page: Int = 1,
        @Query("level") level: Int? = null,
        @Query("class") className: String? = null,
        @Query("area") area: String? = null,
        @Query("year") year: String? = null,
        @Query("sort") order: String? = null,
        @Query("sort_direction") by: String = "desc"
    ): VodListResponseNew

    /**
     * Same path as getVodListNew, but with ac=detail; ids is passed as given, and the result uses
     * the same list response type.
     */
    @GET("api.php/provide/vod/")
    suspend fun getVodDetailNew(
        @Query("ac") ac: String = "detail",
        @Query("ids") ids: String
    ): VodListResponseNew

    @GET("api.php/type/get_all_list")
    suspend fun getAllTypes(): TypeListResponse

    @GET("api.php/type/get_list")
    suspend fun getTypeList(
        @Query("type_id") typeId: Int? = null
    ): TypeListResponse

    /**
     * Takes no parameters and decodes into HotSearchResponse, whose data is a plain list of
     * strings.
     */
    @GET("api.php/provide/hot_search")
    suspend fun getHotSearches(): HotSearchResponse

    /**
     * Actor listing on its own path; here the type filter is sent as "t", not "type" as in the
     * video list, and the name search uses "wd".
     */
    @GET("api.php/provide/actor/")
    suspend fun getActorList(
        @Query("ac") ac: String = "list",
        @Query("limit") limit: Int = 20,
        @Query("pg") page: Int = 1,
        @Query("t") typeId: Int? = null,
        @Query("wd") name: String? = null,
        @Query("sort") order: String? = null,
        @Query("sort_direction") by: String = "desc"
    ): ActorListResponse

    @GET("api.php/provide/actor/")
    suspend fun getActorDetail(
        @Query("ac") ac: String = "detail",
        @Query("ids") ids: String
    ): ActorListResponse

    /**
     * Article listing with the same paging and "t"/"wd" parameters as the actor list, but with no
     * sort options.
     */
    @GET("api.php/provide/art/")
    suspend fun getArtList(
        @Query("ac") ac: String = "list",
        @Query("limit") limit: Int = 20,
        @Query("pg") page: Int = 1,
        @Query("t") typeId: Int? = null,
        @Query("wd") keyword: String? = null
    ): ArtListResponse

    @GET("api.php/provide/art/")
    suspend fun getArtDetail(
        @Query("ac") ac: String = "detail",
        @Query("ids") artId: String
    ): ArtListResponse

    @GET("api.php/vod/get_score")
    suspend fun getVodScore(
        @Query("vod_id") vodId: Int
    ): ScoreResponse

    /**
     * Sends the score as a query parameter on a GET and decodes into the same ScoreResponse as
     * getVodScore.
     */
    @GET("api.php/vod/submit_score")
    suspend fun submitVodScore(
        @Query("vod_id") vodId: Int,
        @Query("score") score: Int
    ): ScoreResponse

    // 搜索影片（演员关联）
    @GET("api.php/provide/vod/")
    suspend fun searchVodByActor(
        @Query("ac") ac: String = "videolist",
        @Query("actor") actorName: String,
        @Query("limit") limit: Int = 30,
        @Query("pg") page: Int = 1
    ): VodListResponseNew

    // ==================== 筛选条件 ====================

    @GET("api.php/vod/get_area")
    suspend fun getAreas(@Query("type_id_1") typeId1: Int): FilterResponse

    /**
     * Takes the same type_id_1 parameter as getAreas and decodes into FilterResponse, whose rows
     * hold the choices as strings.
     */
    @GET("api.php/vod/get_year")
    suspend fun getYears(@Query("type_id_1") typeId1: Int): FilterResponse

    // ==================== 用户相关 ====================

    @GET("api.php/user/get_info")
    suspend fun getUserInfo(): UserInfoResponse

    /**
     * Paged like the favorites list, 20 entries per page by default; each entry is removed by its
     * ulog_id through deleteWatchHistory.
     */
    @GET("api.php/user/get_history")
    suspend fun getWatchHistory(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): WatchHistoryResponse

    @GET("api.php/user/delete_history")
    suspend fun deleteWatchHistory(
        @Query("ulog_id") ulogId: Int
    ): CommentActionResponse

    @GET("api.php/user/clear_history")
    suspend fun clearWatchHistory(): CommentActionResponse

    /**
     * Takes only the video id, and decodes into the same FavoriteResponse type that checkFavorite
     * returns.
     */
    @GET("api.php/user/toggle_favorite")
    suspend fun toggleFavorite(
        @Query("vod_id") vodId: Int
    ): FavoriteResponse

    @GET("api.php/user/get_favorites")
    suspend fun getFavorites(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): FavoriteListResponse

    @GET("api.php/user/check_favorite")
    suspend fun checkFavorite(
        @Query("vod_id") vodId: Int
    ): FavoriteResponse

    // ==================== 评论相关 ====================

    @FormUrlEncoded
    @POST("api.php/comment/save")
    suspend fun submitComment(
        @Field("vod_id") vodId: Int,
        @Field("content") content: String,
        @Field("pid") pid: Int = 0
    ): CommentActionResponse

    /**
     * The type value defaults to "up" when the caller passes none.
     */
    @GET("api.php/comment/digg")
    suspend fun diggComment(
        @Query("comment_id") commentId: Int,
        @Query("type") type: String = "up"
    ): CommentActionResponse

    /**
     * Reports a comment by id; reason is optional and defaults to an empty value.
     */
    @GET("api.php/comment/report")
    suspend fun reportComment(
        @Query("comment_id") commentId: Int,
        @Query("reason") reason: String = ""
    ): CommentActionResponse
}
