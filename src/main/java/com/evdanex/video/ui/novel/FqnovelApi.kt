/*
 * Retrofit service for the backend's endpoints: health check, book search, book detail, chapter
 * lists and content, category browsing, device pool status and comments. Every call is a suspend
 * function that returns the raw Gson JsonObject wrapped in a Retrofit Response, so turning it into
 * NovelBook and similar types is left to the caller. Paths are relative and resolve against the
 * base URL of the Retrofit instance that creates this interface.
 */
package com.evdanex.video.ui.novel

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Search defaults to offset 0 and count 20, and Retrofit leaves out a query parameter whose value
 * is null, as with a null tabType or the default categoryTab. The batch and comment endpoints post
 * a JsonObject body that the caller builds.
 */
interface FqnovelApi {
    @GET("api/fqnovel/health")
    suspend fun health(): Response<JsonObject>?

    @GET("api/fqsearch/books")
    suspend fun searchBooks(
        @Query("query") query: String,
        @Query("tabType") tabType: Int?,
        @Query("offset") offset: Int = 0,
        @Query("count") count: Int = 20
    ): Response<JsonObject>?

    @GET("api/fqnovel/book/{bookId}")
    suspend fun bookDetail(@Path("bookId") bookId: String): Response<JsonObject>?

    @GET("api/fqsearch/chapters/{bookId}")
    suspend fun chapters(@Path("bookId") bookId: String): Response<JsonObject>?

    @GET("api/fqnovel/chapter/{bookId}/{chapterId}")
    suspend fun chapter(
        @Path("bookId") bookId: String,
        @Path("chapterId") chapterId: String
    ): Response<JsonObject>?

    @GET("api/fqnovel/chapter/enriched/{bookId}/{chapterId}")
    suspend fun chapterEnriched(
        @Path("bookId") bookId: String,
        @Path("chapterId") chapterId: String
    ): Response<JsonObject>?

    @POST("api/fqnovel/chapters/batch")
    suspend fun chapterBatch(@Body body: JsonObject): Response<JsonObject>?

    @GET("api/fqnovel/category/front")
    suspend fun categoryFront(@Query("categoryTab") categoryTab: String? = null): Response<JsonObject>?

    @GET("api/fqnovel/category/landing")
    suspend fun categoryLanding(
        @Query("categoryId") categoryId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("sortBy") sortBy: String
    ): Response<JsonObject>?

    @GET("api/device/pool/status")
    suspend fun devicePoolStatus(): Response<JsonObject>?

    @POST("api/fqcomment/list")
    suspend fun commentList(@Body body: JsonObject): Response<JsonObject>?

    @POST("api/fqcomment/reply/list")
    suspend fun replyList(@Body body: JsonObject): Response<JsonObject>?

    @POST("api/fqcomment/idea")
    suspend fun commentIdea(@Body body: JsonObject): Response<JsonObject>?
}
