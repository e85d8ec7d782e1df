/*
 * Turns a shared link into a ParseResult. It first takes the numeric id after /item/ in the URL.
 * If that fails, it follows the short link's redirect and tries again. It then builds a comment
 * API query from that id, fetches it through HttpUtils.get, and walks
 * data.cell_comments[0].comment_info.item to read the text, author, avatar, cover, video links,
 * images and creation time, from which it picks a type label. A missing node returns a failure
 * result with its own message, and any thrown exception is caught and turned into a failure too.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import com.evdanex.video.ui.parser.engine.VideoLink
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 皮皮虾视频/图文解析器
 * 
 * 解析流程：
 * 1. 提取 /item/(\d+) → cell_id
 * 2. 短链接解析：获取重定向 URL，再次提取 cell_id
 * 3. 请求 api.pipix.com/bds/cell/cell_comment/ 获取评论数据
 * 4. 从 cell_comments[0].comment_info.item 提取内容
 */
object PipixiaParser {

    private const val TAG = "Parser"

    /** Android/iPhone/iPad 三种 UA 随机轮换 */
    private val UAS = listOf(
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/137.0.0.0 Safari/537.36",
        "Mozilla/5.0 (iPhone; CPU iPhone OS 11_0 like Mac OS X) AppleWebKit/604.1.38 (KHTML, like Gecko) Version/11.0 Mobile/15A372 Safari/604.1",
        "Mozilla/5.0 (iPad; CPU OS 11_0 like Mac OS X) AppleWebKit/604.1.34 (KHTML, like Gecko) Version/11.0 Mobile/15A5341f Safari/604.1"
    )

    /**
     * Each call picks again, so the redirect request and the API request within one parse may send
     * different User-Agents.
     */
    private fun randomUa(): String = UAS.random()

    /** 从 JSON 数组提取第一个 url */
    private fun extractUrl(arr: JSONArray?): String {
        // A null or empty array yields "" rather than null, so callers can test with isBlank.
        if (arr == null || arr.length() == 0) return ""
        val obj = arr.optJSONObject(0)
        return obj?.optString("url", "") ?: arr.optString(0, "")
    }

    /** 从 URL 中提取 cell_id */
    private fun extractItemId(url: String): String? {
        // Only the first run of digits directly after /item/ is captured, so ".../item/12345?x=1"
        // gives "12345". No match gives null, which sends parse to the short-link path.
        val match = Regex("""/item/(\d+)""").find(url)
        return match?.groupValues?.get(1)
    }

    /** 解析短链接获取真实 URL */
    private fun resolveShortUrl(url: String): String {
        // Any exception from the redirect lookup returns the input URL unchanged. Extracting from
        // it then fails again, and parse reports that no item ID could be found.
        return try {
            val location = HttpUtils.getRedirectUrl(url, mapOf("User-Agent" to randomUa()))
            location
        } catch (e: Exception) {
            Log.w(TAG, "[皮皮虾] 短链接解析失败", e)
            url
        }
    }

    /** 格式化时间戳（秒） */
    private fun formatTime(timestamp: Long): String {
        // A new formatter is built on every call because SimpleDateFormat keeps mutable state. It
        // uses the device's default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // The timestamp is in seconds and Date expects milliseconds, so 1700000000 becomes
        // 1700000000000.
        return sdf.format(Date(timestamp * 1000))
    }

    fun parse(url: String): ParseResult {
        Log.d(TAG, "[皮皮虾] 开始解析: $url")
        return try {
            // 1. 提取 cell_id
            var itemId = extractItemId(url)
            Log.d(TAG, "[皮皮虾] 初始提取 itemId=$itemId")

            // 2. 短链接解析
            if (itemId == null) {
                // The redirect is only fetched when the direct extraction fails, so full item
                // links cost no extra request.
                val resolvedUrl = resolveShortUrl(url)
                Log.d(TAG, "[皮皮虾] 短链接解析后: $resolvedUrl")
                itemId = extractItemId(resolvedUrl)
                Log.d(TAG, "[皮皮虾] 短链接解析后 itemId=$itemId")
            }

            if (itemId == null) {
                Log.e(TAG, "[皮皮虾] 无法提取 item ID")
                return ParseResult(
                    success = false,
                    errorMessage = "无法提取皮皮虾 item ID"
                )
            }

            // 3. 请求皮皮虾 API
            val apiUrl = "https://api.pipix.com/bds/cell/cell_comment/?offset=0&cell_type=1&api_version=1&cell_id=${
                URLEncoder.encode(itemId, "UTF-8")
            }&ac=wifi&channel=huawei_1319_64&aid=1319&app_name=super"
            // The id holds only digits, so URLEncoder leaves it as it is. All other query
            // parameters are fixed literals.
            Log.d(TAG, "[皮皮虾] 请求API: $apiUrl")
            // Network errors from HttpUtils.get, and a body that is not a JSON object, throw at
            // this step or the next and end up in the catch below.
            val body = HttpUtils.get(
                url = apiUrl,
                headers = mapOf("User-Agent" to randomUa())
            )
            val root = JSONObject(body)
            Log.d(TAG, "[皮皮虾] API响应解析成功")

            // 4. 提取 item 信息
            val data = root.optJSONObject("data") ?: run {
                Log.e(TAG, "[皮皮虾] 返回数据为空")
                return ParseResult(success = false, errorMessage = "皮皮虾返回数据为空")
            }
            val cellComments = data.optJSONArray("cell_comments") ?: run {
                Log.e(TAG, "[皮皮虾] cell_comments 为空")
                return ParseResult(success = false, errorMessage = "皮皮虾 cell_comments 为空")
            }
            // The array is checked for emptiness before index 0 is read, so an empty list gets a
            // clear message instead of an exception.
            if (cellComments.length() == 0) {
                Log.e(TAG, "[皮皮虾] cell_comments 长度为0")
                return ParseResult(success = false, errorMessage = "皮皮虾 cell_comments 为空")
            }
            // getJSONObject throws if the first element is not an object, which turns into the
            // generic failure from the catch block.
            val commentInfo = cellComments.getJSONObject(0).optJSONObject("comment_info") ?: run {
                Log.e(TAG, "[皮皮虾] comment_info 为空")
                return ParseResult(success = false, errorMessage = "皮皮虾 comment_info 为空")
            }
            val item = commentInfo.optJSONObject("item") ?: run {
                Log.e(TAG, "[皮皮虾] item 为空")
                return ParseResult(success = false, errorMessage = "皮皮虾 item 为空")
            }

            // A missing content field gives an empty title. A missing author gives an empty name
            // and leaves the avatar lookup with null.
            val content = item.optString("content", "")
            val author = item.optJSONObject("author")
            val authorName = author?.optString("name", "") ?: ""

            // 头像解析：多级降级
            // 支持多种格式：JSONObject/JSONArray/String
            var avatarUrl = ""
            // The avatar may be an object, an array or a string. Null or any other type leaves
            // avatarUrl as "". For an object the order is download_list[0].url, then url_list[0],
            // then url, then a URL built from uri.
            author?.opt("avatar").let { avatarRaw ->
                when (avatarRaw) {
                    is JSONObject -> {
                        // 1. download_list[0].url
                        avatarUrl = avatarRaw.optJSONArray("download_list")
                            ?.optJSONObject(0)?.optString("url", "") ?: ""
                        // 2. url_list（可能是JSONObject或String）
                        if (avatarUrl.isBlank()) {
                            val urlList = avatarRaw.optJSONArray("url_list")
                            if (urlList != null) {
                                // The first url_list entry may be a bare string or an object
                                // holding url. Anything else resets avatarUrl to "".
                                val firstUrl = urlList.opt(0)
                                avatarUrl = when (firstUrl) {
                                    is String -> firstUrl
                                    is JSONObject -> firstUrl.optString("url", "")
                                    else -> ""
                                }
                            }
                        }
                        // 3. url
                        if (avatarUrl.isBlank()) avatarUrl = avatarRaw.optString("url", "")
                        // 4. uri 拼接 CDN
                        if (avatarUrl.isBlank()) {
                            val uri = avatarRaw.optString("uri", "")
                            if (uri.isNotBlank()) {
                                // The uri goes into a fixed host and path template that asks for a
                                // 200 by 200 image.
                                avatarUrl = "https://p3-ppx.byteimg.com/img/${uri}~tplv-ppx-avatar:200:200:q100.jpg"
                            }
                        }
                    }
                    is JSONArray -> {
                        // 如果是数组，取第一个元素
                        if (avatarRaw.length() > 0) {
                            val firstItem = avatarRaw.opt(0)
                            // The first array item is used as-is if it is a string. If it is an
                            // object, the url key is tried first, then _450, then _320.
                            avatarUrl = when (firstItem) {
                                is String -> firstItem
                                is JSONObject -> firstItem.optString("url", "")
                                    .ifBlank { firstItem.optString("_450", "") }
                                    .ifBlank { firstItem.optString("_320", "") }
                                else -> ""
                            }
                        }
                    }
                    is String -> {
                        // 直接是字符串 URL
                        avatarUrl = avatarRaw
                    }
                }
            }
            // 最终兜底：将可能存在的 http:// 强制升级为 https://
            if (avatarUrl.startsWith("http://")) {
                avatarUrl = avatarUrl.replace("http://", "https://")
            }

            // 视频封面（video.video_high.cover_image.url_list）
            val video = item.optJSONObject("video")
            val videoHigh = video?.optJSONObject("video_high")
            // The cover comes only from video_high. If any level is missing the cover is "", and
            // the result later falls back to the first image.
            val coverUrl = videoHigh?.optJSONObject("cover_image")
                ?.optJSONArray("url_list")?.let { extractUrl(it) } ?: ""

            // 视频链接列表（video_high.url_list）
            val videoUrls = mutableListOf<String>()
            val videoLinks = mutableListOf<VideoLink>()
            videoHigh?.optJSONArray("url_list")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Each entry is read as an object's url, or else as a plain string. Blank
                    // entries are skipped, but labels keep the original index, so if entry 0 is
                    // blank the first label is "视频2".
                    val videoUrl = arr.optJSONObject(i)?.optString("url", "") 
                        ?: arr.optString(i, "")
                    if (videoUrl.isNotBlank()) {
                        videoUrls.add(videoUrl)
                        videoLinks.add(VideoLink(videoUrl, "视频${i + 1}", "video"))
                    }
                }
            }

            // 图片列表（note.multi_image，每个取第一张）
            val imageUrls = mutableListOf<String>()
            item.optJSONObject("note")?.optJSONArray("multi_image")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // getJSONObject throws on a non-object entry, which makes the whole parse fail
                    // through the catch.
                    val img = arr.getJSONObject(i)
                    img.optJSONArray("url_list")?.let { urlList ->
                        if (urlList.length() > 0) {
                            // Only the first URL of each image's url_list is kept, so each image
                            // adds exactly one entry.
                            imageUrls.add(extractUrl(urlList))
                        }
                    }
                }
            }

            // A missing or zero create_time leaves publishTime empty instead of showing the epoch.
            val publishTime = item.optLong("create_time", 0L)
            val time = if (publishTime > 0) formatTime(publishTime) else ""

            // 确定类型
            val type = when {
                // With neither videos nor images the type is "未知", yet the result below still
                // reports success.
                videoUrls.isNotEmpty() && imageUrls.isNotEmpty() -> "混合"
                videoUrls.isNotEmpty() -> "视频"
                imageUrls.isNotEmpty() -> "图片"
                else -> "未知"
            }

            // videoUrl in the result is the first video link or "". The cover falls back to the
            // first image when no video cover exists.
            Log.d(TAG, "[皮皮虾] 解析成功, type=$type, author=$authorName, videoCount=${videoUrls.size}, imageCount=${imageUrls.size}")

            // 兼容旧格式（取第一个视频作为 videoUrl）
            ParseResult(
                success = true,
                videoUrl = videoUrls.firstOrNull() ?: "",
                title = content,
                cover = coverUrl.ifBlank { imageUrls.firstOrNull() ?: "" },
                author = authorName,
                authorAvatar = avatarUrl,
                publishTime = time,
                platform = "皮皮虾",
                images = imageUrls,
                 videoLinks = videoLinks,
                errorMessage = null
            )

        } catch (t: Exception) {
            // The failure message embeds t.message, which is the text "null" when the exception
            // has no message.
            Log.e(TAG, "[皮皮虾] 解析异常", t)
            ParseResult(
                success = false,
                errorMessage = "皮皮虾解析失败: ${t.message}"
            )
        }
    }
}
