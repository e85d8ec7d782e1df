/*
 * Wraps ApiService calls for video lists, details, year and area filters and related videos. Each
 * call runs on Dispatchers.IO and returns a Kotlin Result. Any exception thrown inside a method's
 * try block becomes a failure rather than propagating to the caller. A response code of 1 marks
 * success, and in the list and detail methods any other code becomes a failure carrying
 * response.msg. List methods map raw entries with toVod and wrap them in VodListInfo, and
 * searchVod simply delegates to getVodList with a keyword. The injected service is the only shared
 * state.
 */
package com.evdanex.video.data.repository

import com.evdanex.video.data.api.ApiService
import com.evdanex.video.data.model.FilterData
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.model.VodListInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 点播资源数据仓库
 */
class VodRepository(private val apiService: ApiService) {

    /**
     * 获取视频列表
     */
    suspend fun getVodList(
        offset: Int = 0,
        limit: Int = 20,
        typeId: Int? = null,
        year: String? = null,
        area: String? = null,
        orderBy: String? = "pubdate",
        keyword: String? = null
    ): Result<VodListInfo> = withContext(Dispatchers.IO) {
        try {
            // Page is derived from offset, rounding down. Offset 40 with limit 20 gives page 3,
            // and offset 30 gives page 2. A limit of 0 throws ArithmeticException, which ends up
            // as a failure. year and area are sent when given; orderBy is not sent.
            val response = apiService.getVodListNew(
                limit = limit,
                typeId = typeId,
                keyword = keyword ?: "",
                area = area,
                year = year,
                page = offset / limit + 1  // 根据 offset 和 limit 计算页码
            )

            // Only code 1 counts as success; any other code, even with entries in the list, yields
            // a failure.
            if (response.code == 1) {
                val vodList = response.list.map { it.toVod() }
                // total is the number of entries in this page, not a server-side count: if 20
                // entries come back, total is 20 however many videos exist.
                val vodListInfo = VodListInfo(
                    offset = offset,
                    limit = limit,
                    total = response.list.size,
                    rows = vodList
                )
                Result.success(vodListInfo)
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 按推荐等级获取视频
     */
    suspend fun getVodByLevel(
        level: Int = 9,
        limit: Int = 5
    ): Result<VodListInfo> = withContext(Dispatchers.IO) {
        try {
            // Only limit and level are passed, so every other filter and the page number fall back
            // to whatever defaults ApiService declares.
            val response = apiService.getVodListNew(
                limit = limit,
                level = level
            )
            if (response.code == 1) {
                val vodList = response.list.map { it.toVod() }
                // No page is requested here, so offset is reported as 0.
                val vodListInfo = VodListInfo(
                    offset = 0,
                    limit = limit,
                    total = response.list.size,
                    rows = vodList
                )
                Result.success(vodListInfo)
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取视频详情
     */
    suspend fun getVodDetail(vodId: Int): Result<Vod> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getVodDetailNew(ids = vodId.toString())

            // Code 1 with an empty list is still a failure, which guarantees that index 0 below
            // exists; extra entries beyond the first are ignored.
            if (response.code == 1 && response.list.isNotEmpty()) {
                val vod = response.list[0].toVod()
                Result.success(vod)
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 搜索视频
     */
    suspend fun searchVod(
        keyword: String?,
        offset: Int = 0,
        limit: Int = 20
    ): Result<VodListInfo> =
        getVodList(offset = offset, limit = limit, keyword = keyword)

    /**
     * 获取筛选数据（年份和地区）
     */
    suspend fun getFilterData(typeId: Int): Result<FilterData> = withContext(Dispatchers.IO) {
        try {
            // The two requests run one after the other, and an exception from either one fails the
            // whole call.
            val yearsResponse = apiService.getYears(typeId)
            val areasResponse = apiService.getAreas(typeId)
            // A non-1 code or a missing info yields an empty list rather than a failure, so the
            // result can succeed with one or both filters empty.
            val years = if (yearsResponse.code == 1) yearsResponse.info?.rows ?: emptyList() else emptyList()
            val areas = if (areasResponse.code == 1) areasResponse.info?.rows ?: emptyList() else emptyList()
            Result.success(FilterData(years, areas))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取相关视频（同分类下，排除当前视频）
     */
    suspend fun getRelatedVods(
        typeId: Int? = null,
        limit: Int = 10,
        excludeVodId: Int? = null
    ): Result<VodListInfo> = withContext(Dispatchers.IO) {
        try {
            // Asks for one extra item so that up to limit remain after the current video is
            // dropped: with limit 10, if the current video is among the 11 returned, 10 are left.
            val response = apiService.getVodListNew(
                limit = limit + 1,
                typeId = typeId,
                order = "level",
                by = "desc"
            )

            if (response.code == 1) {
                var vodList = response.list.map { it.toVod() }
                // When excludeVodId is null, every item is kept.
                if (excludeVodId != null) {
                    vodList = vodList.filter { it.id != excludeVodId }
                }
                // Trims the list when the excluded video was absent from the results, for example
                // cutting 11 items back to 10.
                val result = if (vodList.size > limit) vodList.take(limit) else vodList
                // Here total is the size of the trimmed list.
                val vodListInfo = VodListInfo(
                    offset = 0,
                    limit = limit,
                    total = result.size,
                    rows = result
                )
                Result.success(vodListInfo)
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
