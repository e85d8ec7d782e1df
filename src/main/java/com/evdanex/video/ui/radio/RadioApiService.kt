/*
 * Declares the directory's HTTP endpoints for Retrofit. RadioApiClient builds one implementation
 * per mirror, and callers reach them through withFailover, so each method must mean the same on
 * every mirror. Fixed options are written into the path strings, and the paging arguments are
 * parameters that Retrofit appends to them. For example, getTopStations(50, 100) requests
 * json/stations/topclick?hidebroken=true&limit=50&offset=100. Every method suspends, and the Gson
 * converter turns each response into the data classes.
 */
package com.evdanex.video.ui.radio

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * 电台目录接口（每个镜像主机提供同一套 json/ 接口）
 */
interface RadioApiService {

    /** 按任意条件搜索：name、country、countrycode、language、tag、codec、order、reverse、offset、limit、hidebroken */
    @GET("json/stations/search")
    suspend fun searchStations(@QueryMap query: Map<String, String>): List<RadioStation>

    /** 指定国家（两位国家代码）的电台 */
    @GET("json/stations/bycountrycodeexact/{code}?hidebroken=true&order=clickcount&reverse=true")
    suspend fun getStationsByCountry(
        @Path("code") code: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): List<RadioStation>

    /** 点击数最高的电台 */
    @GET("json/stations/topclick?hidebroken=true")
    suspend fun getTopStations(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): List<RadioStation>

    /** 最近更新的电台 */
    @GET("json/stations/lastchange?hidebroken=true")
    suspend fun getLatestStations(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): List<RadioStation>

    /** 带有指定标签的电台 */
    @GET("json/stations/bytagexact/{tag}?hidebroken=true&order=clickcount&reverse=true")
    suspend fun getStationsByTag(
        @Path("tag") tag: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): List<RadioStation>

    /** 随机电台 */
    @GET("json/stations/search?order=random&hidebroken=true")
    suspend fun getRandomStations(@Query("limit") limit: Int): List<RadioStation>

    /**
     * Sorted by stationcount in reverse order, so the countries with the most stations come first.
     * There are no paging parameters, so the whole list arrives in one response.
     */
    @GET("json/countries?hidebroken=true&order=stationcount&reverse=true")
    suspend fun getCountries(): List<RadioCountry>

    /**
     * Same ordering as countries, largest station count first, and also unpaged.
     */
    @GET("json/languages?hidebroken=true&order=stationcount&reverse=true")
    suspend fun getLanguages(): List<RadioLanguage>

    /**
     * Unlike countries and languages, tags are capped at 200 by a limit fixed in the path.
     */
    @GET("json/tags?hidebroken=true&order=stationcount&reverse=true&limit=200")
    suspend fun getTags(): List<RadioTag>

    /** 按 UUID 查电台，返回列表（找不到时为空） */
    @GET("json/stations/byuuid/{uuid}")
    suspend fun getStationByUUID(@Path("uuid") uuid: String): List<RadioStation>

    /** 记录一次收听点击，服务端增加点击数 */
    @GET("json/url/{uuid}")
    suspend fun clickStation(@Path("uuid") uuid: String): JsonObject

    /** 为电台投票，返回 ok / message */
    @GET("json/vote/{uuid}")
    suspend fun voteForStation(@Path("uuid") uuid: String): Map<String, String>
}
