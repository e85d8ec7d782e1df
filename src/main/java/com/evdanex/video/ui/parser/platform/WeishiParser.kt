/*
 * Resolves a share link to a feed id, fetches that feed, and converts its JSON into a ParseResult.
 * parse first reads an id query parameter, following a redirect only when the link has none. It
 * then tries the JSON embedded in the mobile share page, and if that yields no feed it posts the
 * id to an H5 JSON endpoint. Both paths hand the first feed object to parseFeed, which probes
 * alternative key spellings for each field and rewrites http links to https. Any exception thrown
 * inside parse is returned as a failed ParseResult instead of propagating.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object WeishiParser {
    private const val TAG = "Parser"
    
    private fun extractFeedId(url: String): String? {
        // The id must follow ? or &, so "feedid=" or "vid=" do not match. For "...?a=1&id=abc&b=2"
        // the first match yields "abc", which is not URL-decoded.
        val match = Regex("[?&]id=([^&]+)").find(url)
        return match?.groupValues?.get(1)
    }
    
    private fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // The timestamp is in seconds and becomes milliseconds for Date. It is rendered in the
        // device's default locale and time zone, so zero formats as the epoch.
        return sdf.format(Date(timestamp * 1000))
    }
    
    /** HTTP 强制替换为 HTTPS */
    private fun ensureHttps(url: String): String {
        return if (url.startsWith("http://")) url.replace("http://", "https://") else url
    }
    
    private fun parseFeed(feed: JSONObject): ParseResult {
        // The camelCase key wins, the snake_case key is the fallback, and an empty string is used
        // when both are missing.
        val title = feed.optString("feedDesc", feed.optString("feed_desc", ""))
        val poster = feed.optJSONObject("poster")
        val author = poster?.optString("nick", "") ?: ""
        val avatarUrl = ensureHttps(poster?.optString("avatar", "") ?: "")
        
        // 提取图片列表
        val images = mutableListOf<String>()
        feed.optJSONArray("images")?.let { array ->
            for (i in 0 until array.length()) {
                val item = array.opt(i)
                // Entries may be bare strings or objects with a url. Other types and blank values
                // are skipped.
                when (item) {
                    is String -> if (item.isNotBlank()) images.add(ensureHttps(item))
                    is JSONObject -> {
                        val url = item.optString("url", "")
                        if (url.isNotBlank()) images.add(ensureHttps(url))
                    }
                }
            }
        }
        // distinct runs after https normalisation, so http and https copies of one link collapse,
        // keeping the first position.
        val uniqueImages = images.distinct().toMutableList()
        
        var videoUrl = feed.optString("videoUrl", feed.optString("video_url", ""))
        if (videoUrl.isBlank()) {
            val videoSpecUrls = feed.optJSONObject("videoSpecUrls")
            // Takes the first non-blank value in the order keys() yields, whether it is a string
            // entry or an object's url.
            videoUrl = videoSpecUrls?.let { specs ->
                specs.keys().asSequence().firstNotNullOfOrNull { key ->
                    val value = specs.opt(key)
                    when (value) {
                        is String -> value.takeIf { it.isNotBlank() }
                        is JSONObject -> value.optString("url", "").takeIf { it.isNotBlank() }
                        else -> null
                    }
                }
            } ?: ""
        }
        videoUrl = ensureHttps(videoUrl)
        // Scans the videos array only while nothing has been found yet, and stops at the first
        // object with a non-blank url.
        if (videoUrl.isBlank()) {
            feed.optJSONArray("videos")?.let { array ->
                for (i in 0 until array.length()) {
                    val url = array.optJSONObject(i)?.optString("url", "")
                    if (!url.isNullOrBlank()) {
                        videoUrl = ensureHttps(url)
                        break
                    }
                }
            }
        }
        
        // 备用视频 URL
        if (videoUrl.isBlank()) {
            // Each fallback below runs only while videoUrl is still blank, so the earliest
            // non-blank source wins.
            videoUrl = ensureHttps(feed.optString("mp4", ""))
        }
        if (videoUrl.isBlank()) {
            videoUrl = ensureHttps(feed.optString("video_url", ""))
        }
        if (videoUrl.isBlank()) {
            videoUrl = ensureHttps(feed.optString("videoUrl", ""))
        }
        if (videoUrl.isBlank()) {
            videoUrl = ensureHttps(feed.optString("playUrl", ""))
        }
        if (videoUrl.isBlank()) {
            videoUrl = ensureHttps(feed.optString("play_url", ""))
        }
        if (videoUrl.isBlank()) {
            feed.optJSONObject("video")?.let { video ->
                videoUrl = ensureHttps(video.optString("url", ""))
            }
        }
        
        // 视频封面（确保 HTTPS）
        val cover = feed.optJSONObject("video_cover")?.optJSONObject("static_cover")?.optString("url", "")
            ?: feed.optJSONObject("videoCover")?.optJSONObject("staticCover")?.optString("url", "")
            ?: feed.optJSONObject("video_cover")?.optString("url", "")
            ?: feed.optString("videoCoverUrl", feed.optString("video_cover_url", ""))
        
        // 图集笔记兜底封面：使用第一张图
        val fallbackCover = cover.ifBlank { uniqueImages.firstOrNull() ?: "" }
        
        // 发布时间
        val createTimeRaw = feed.optLong("createTime", feed.optLong("create_time", feed.optLong("publishTime", feed.optLong("publish_time", 0))))
        // Values above 10^12 are treated as milliseconds, e.g. 1700000000000 becomes 1700000000,
        // while 1700000000 is kept as seconds. Missing keys fall through createTime, create_time,
        // publishTime and publish_time to 0.
        val timestamp = if (createTimeRaw > 1_000_000_000_000L) createTimeRaw / 1000 else createTimeRaw
        val publishTime = formatTime(timestamp)
        
        Log.d(TAG, "[微视] parseFeed: author=$author, hasVideo=${videoUrl.isNotBlank()}, imageCount=${uniqueImages.size}")
        
        // success is true even when both the video url and the image list are empty. The cover
        // falls back to the first image when no cover url was found. In the cover chain only a
        // missing object moves to the next alternative; a present object with an empty url yields
        // an empty cover.
        return ParseResult(
            success = true,
            videoUrl = videoUrl,
            title = title,
            cover = ensureHttps(fallbackCover),
            author = author,
            authorAvatar = avatarUrl,
            publishTime = publishTime,
            platform = "微视",
            images = uniqueImages,
            errorMessage = null
        )
    }
    
    fun parse(url: String): ParseResult {
        Log.d(TAG, "[微视] 开始解析: $url")
        return try {
            // 解析分享/短链，提取 feedid
            var targetUrl = url
            var feedId = extractFeedId(targetUrl)
            if (feedId == null) {
                try {
                    // If the redirect lookup throws, targetUrl keeps the original link, so the
                    // retry below returns null again.
                    targetUrl = HttpUtils.getRedirectUrl(url)
                } catch (e: Exception) {
                    Log.w(TAG, "[微视] 获取重定向失败", e)
                }
                feedId = extractFeedId(targetUrl)
                Log.d(TAG, "[微视] 重定向后 feedId=$feedId")
            }
            
            if (feedId == null) {
                Log.e(TAG, "[微视] 无法提取 feed id")
                return ParseResult(success = false, errorMessage = "无法提取微视 feed id")
            }
            
            Log.d(TAG, "[微视] 提取到 feedId: $feedId")
            
            // 1. 优先尝试分享页方式
            val shareUrl = "https://m.weishi.qq.com/vise/share/index.html?id=$feedId"
            val shareHtml = try { 
                // A request failure yields an empty page, so the regex finds nothing and control
                // falls through to the API.
                HttpUtils.get(shareUrl, mapOf("User-Agent" to "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/137.0.0.0 Safari/537.36")) 
            } catch (e: Exception) { 
                Log.w(TAG, "[微视] 分享页请求失败", e)
                ""
            }
            Log.d(TAG, "[微视] 分享页html长度=${shareHtml.length}")
            // The lazy match ends at the first "};" after initState, with DOT_MATCHES_ALL letting
            // the JSON span lines.
            val initMatch = Regex("window\\.Vise\\.initState\\s*=\\s*(\\{.*?\\});", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE)).find(shareHtml)
            if (initMatch != null) {
                Log.d(TAG, "[微视] 分享页匹配到 initState")
                // A JSONException here goes to the outer catch, so the API path is not attempted.
                val json = JSONObject(initMatch.groupValues[1])
                val feedsList = json.optJSONArray("feedsList")
                // A missing or empty feedsList falls through to the API request instead of
                // failing.
                if (feedsList != null && feedsList.length() > 0) {
                    Log.d(TAG, "[微视] 分享页解析成功")
                    return parseFeed(feedsList.getJSONObject(0))
                }
            }
            Log.d(TAG, "[微视] 分享页解析失败, 尝试API")
            
            // 2. 尝试 H5 API
            val jsonBody = JSONObject().apply { put("feedid", feedId) }
            Log.d(TAG, "[微视] 请求API: https://h5.weishi.qq.com/webapp/json/weishi/WSH5GetPlayPage")
            // The body is {"feedid": id}. A network error or a non-JSON response throws into the
            // outer catch.
            val json = JSONObject(HttpUtils.post(
                "https://h5.weishi.qq.com/webapp/json/weishi/WSH5GetPlayPage",
                jsonBody.toString(),
                mapOf("Content-Type" to "application/json")
            ))
            Log.d(TAG, "[微视] API响应解析成功")
            val data = json.optJSONObject("data")
            if (data == null) {
                Log.e(TAG, "[微视] API返回数据为空")
                return ParseResult(success = false, errorMessage = "微视 API 返回数据为空")
            }
            val feeds = data.optJSONArray("feeds")
            if (feeds == null) {
                Log.e(TAG, "[微视] feeds 为空")
                return ParseResult(success = false, errorMessage = "微视 feeds 为空")
            }
            // Missing and empty feeds log differently but return the same message.
            if (feeds.length() == 0) {
                Log.e(TAG, "[微视] feeds 长度为0")
                return ParseResult(success = false, errorMessage = "微视 feeds 为空")
            }
            // Only the first feed is used.
            parseFeed(feeds.getJSONObject(0))
        } catch (e: Exception) {
            Log.e(TAG, "[微视] 解析异常", e)
            // When the exception has no message, the text ends in "null".
            ParseResult(success = false, errorMessage = "微视解析失败: ${e.message}")
        }
    }
}
