/*
 * Queries the pan search API by keyword and flattens its results, which come grouped by cloud
 * type, into one list of PanSearchResult. search builds the request map, calls the Retrofit
 * service, cleans each item's note into a title and attaches a display label for the group's type
 * key. Any exception is returned as a failed Result instead of being thrown.
 */
package com.evdanex.video.data.repository

import com.evdanex.video.data.api.PanRetrofitClient
import com.evdanex.video.data.api.PanSearchApiService
import com.evdanex.video.data.model.pan.PanSearchResult

class PanSearchRepository {

    /**
     * Read once at construction from PanRetrofitClient.
     */
    private val apiService: PanSearchApiService = PanRetrofitClient.apiService

    /**
     * 去除 HTML 标签、实体编码和多余空白。
     */
    private fun cleanHtmlTitle(raw: String): String {
        var s = raw
        // 解码两轮 HTML 实体（处理 &amp;lt; → &lt; → < 的双重编码）
        repeat(2) {
            // Since &amp; is replaced before &lt;, one round already turns "&amp;lt;b&amp;gt;"
            // into "<b>"; the second round strips tags exposed that way.
            s = s
                .replace(Regex("<[^>]*>"), "")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&nbsp;", " ")
        }
        // Collapses whitespace runs, including decoded &nbsp;, to one space; a blank result
        // triggers the fallback title in search.
        return s.trim().replace(Regex("\\s+"), " ")
    }

    /**
     * 搜索网盘资源
     * @param keyword 搜索关键词
     * @param cloudTypes 网盘类型过滤（可选）
     */
    suspend fun search(keyword: String, cloudTypes: List<String>? = null): Result<List<PanSearchResult>> {
        return try {
            // res=merge asks for results keyed by cloud type, which the parsing below reads from
            // mergedByType.
            val params = mutableMapOf<String, Any>(
                "kw" to keyword,
                "res" to "merge"  // 按网盘类型分组返回
            )
            // A null or empty list sends no cloud_types key, so the search is not filtered by
            // type.
            if (!cloudTypes.isNullOrEmpty()) {
                params["cloud_types"] = cloudTypes
            }

            // Network or parsing errors thrown here land in the catch and become Result.failure.
            val response = apiService.search(params)
            // Filled group by group in the order mergedByType iterates, with items kept in their
            // order within each group; a null data or mergedByType leaves it empty, which is still
            // returned as success.
            val results = mutableListOf<PanSearchResult>()

            // 解析分组结果
            response.data?.mergedByType?.forEach { (cloudType, mergedItems) ->
                mergedItems.forEach { item ->
                    val title = cleanHtmlTitle(item.note).ifEmpty { "网盘资源" }
                    // A note that cleans to empty falls back to 网盘资源, e.g. "<br>&nbsp;" loses the
                    // tag, decodes to a space and trims to "".
                    results.add(
                        PanSearchResult(
                            title = title,
                            url = item.url,
                            password = item.password,
                            diskType = cloudType,
                            diskTypeName = getDiskTypeName(cloudType),
                            source = item.source,
                            datetime = item.datetime,
                            images = item.images
                        )
                    )
                }
            }

            Result.success(results)
        } catch (e: Exception) {
            // Any Exception is wrapped, so callers must check the Result rather than catch.
            Result.failure(e)
        }
    }

    /**
     * Maps the raw type key to a label while diskType keeps the key itself, e.g. "quark" gives
     * 夸克网盘 and an unlisted key such as "foo" gives 其他网盘.
     */
    private fun getDiskTypeName(type: String): String {
        return when (type) {
            "115" -> "115网盘"
            "uc" -> "UC网盘"
            "quark" -> "夸克网盘"
            "baidu" -> "百度网盘"
            "xunlei" -> "迅雷网盘"
            "aliyun" -> "阿里云盘"
            "tianyi" -> "天翼云盘"
            "123" -> "123网盘"
            "guangya" -> "光鸭云盘"
            "mobile" -> "移动云盘"
            "pikpak" -> "PikPak"
            "magnet" -> "磁力链接"
            "ed2k" -> "电驴链接"
            else -> "其他网盘"
        }
    }
}
