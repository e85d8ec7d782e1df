/*
 * Turns a Weibo video page URL into a ParseResult. It first finds the numeric video id (vid) by
 * trying regexes on the URL, then on its redirect target, then on the fetched page HTML. It then
 * posts that id to the TV component API and reads title, author, avatar, publish time, cover and
 * the quality-to-URL map from data.Component_Play_Playinfo. Video links are ordered by a fixed
 * quality preference, followed by any other qualities. Every failure comes back as a ParseResult
 * with success = false instead of an exception.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import com.evdanex.video.ui.parser.engine.VideoLink
import org.json.JSONObject

/**
 * Holds no state between calls; the header constants are shared by the redirect lookup, the HTML
 * fetch and the API post.
 */
object WeiboParser {
    private const val TAG = "Parser"
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    private const val COOKIE = "YOUR_WEIBO_COOKIE"

    /**
     * Failure paths return early from inside the try, and the outer catch turns any thrown
     * exception into an error result.
     */
    fun parse(url: String): ParseResult {
        Log.d(TAG, "[微博] 开始解析: $url")

        return try {
            // This is the direct form, where ".../tv/show/1034:4912345678901234" yields vid
            // "4912345678901234".
            var vid = Regex("show/1034:(\\d+)").find(url)?.groupValues?.get(1)

            if (vid == null) {
                // This fallback takes the first slash followed by sixteen digits; a longer digit
                // run still matches, using only its first sixteen.
                vid = Regex("/(\\d{16})").find(url)?.groupValues?.get(1)
                if (vid != null) {
                    Log.d(TAG, "[微博] 从短链提取到 vid: $vid")
                }
            }

            if (vid == null) {
                vid = Regex("fid=1034:(\\d+)").find(url)?.groupValues?.get(1)
                if (vid != null) {
                    Log.d(TAG, "[微博] 从 fid 提取到 vid: $vid")
                }
            }

            // A redirect is resolved only when the URL itself held no vid. If resolving fails,
            // finalUrl stays as the input so the checks below still run.
            if (vid == null) {
                var finalUrl = url
                try {
                    finalUrl = HttpUtils.getRedirectUrl(url, mapOf("User-Agent" to USER_AGENT))
                } catch (e: Exception) {
                    // keep the original URL when the redirect cannot be resolved
                }
                Log.d(TAG, "[微博] 重定向后: $finalUrl")

                // Only the show and fid patterns are applied to the redirect target, not the
                // sixteen-digit path pattern.
                vid = Regex("show/1034:(\\d+)").find(finalUrl)?.groupValues?.get(1)
                if (vid == null) {
                    vid = Regex("fid=1034:(\\d+)").find(finalUrl)?.groupValues?.get(1)
                }
            }

            if (vid == null) {
                // The original url is fetched, not finalUrl. A failed request becomes an empty
                // string, which the blank check below uses to skip all HTML scanning.
                val html = try {
                    HttpUtils.get(url, mapOf(
                        "User-Agent" to USER_AGENT,
                        "Cookie" to COOKIE
                    ))
                } catch (e: Exception) {
                    ""
                }

                if (html.isNotBlank()) {
                    vid = Regex("show/1034:(\\d+)").find(html)?.groupValues?.get(1)
                    if (vid == null) {
                        // This matches one or two dollar signs before CONFIG['vid'], as in
                        // $CONFIG['vid'] = '123', and captures 123.
                        vid = Regex("\\\$\\{1,2\\}CONFIG\\['vid'\\]\\s*=\\s*'(\\d+)'").find(html)?.groupValues?.get(1)
                    }
                    if (vid == null) {
                        vid = Regex("\"oid\":\\s*\"1034:(\\d+)\"").find(html)?.groupValues?.get(1)
                    }
                    if (vid == null) {
                        vid = Regex("/tv/show/1034:(\\d+)").find(html)?.groupValues?.get(1)
                    }
                    if (vid == null) {
                        vid = Regex("weibo\\.com/tv/show/1034:(\\d+)").find(html)?.groupValues?.get(1)
                    }
                    if (vid == null) {

                        // This loosest pattern runs last so the more specific patterns win. It
                        // accepts "1034" followed by a colon with optional quotes, e.g.
                        // "1034":"55" gives 55.
                        vid = Regex("1034[\"']?\\s*:\\s*[\"']?(\\d+)").find(html)?.groupValues?.get(1)
                    }
                }
            }

            if (vid == null) {
                Log.e(TAG, "[微博] 无法提取 vid")
                return ParseResult(
                    success = false,
                    errorMessage = "无法提取微博视频vid"
                )
            }

            Log.d(TAG, "[微博] 提取到 vid: $vid")

            // The page query and the oid in the form body carry the same vid. The JSON is
            // URL-encoded and sent as the single form field "data".
            val apiUrl = "https://weibo.com/tv/api/component?page=/tv/show/1034:$vid"
            val dataJson = "{\"Component_Play_Playinfo\":{\"oid\":\"1034:$vid\"}}"
            val encodedData = java.net.URLEncoder.encode(dataJson, "UTF-8")
            val formData = "data=$encodedData"

            val headers = mapOf(
                "User-Agent" to USER_AGENT,
                "Cookie" to COOKIE,
                "Referer" to url,
                "X-Requested-With" to "XMLHttpRequest",
                "Content-Type" to "application/x-www-form-urlencoded"
            )

            Log.d(TAG, "[微博] 请求API: $apiUrl")
            // Network errors and a body that is not JSON are not handled here; they reach the
            // outer catch.
            val responseBody = HttpUtils.post(apiUrl, formData, headers)

            val json = JSONObject(responseBody)
            Log.d(TAG, "[微博] API响应解析成功")

            // optJSONObject returns null instead of throwing, so each missing level yields its own
            // error message.
            val data = json.optJSONObject("data")
            if (data == null) {
                Log.e(TAG, "[微博] API响应缺少data字段")
                return ParseResult(
                    success = false,
                    errorMessage = "微博API响应缺少data字段"
                )
            }

            val playInfo = data.optJSONObject("Component_Play_Playinfo")
            if (playInfo == null) {
                Log.e(TAG, "[微博] API响应缺少播放信息")
                return ParseResult(
                    success = false,
                    errorMessage = "微博API响应缺少播放信息"
                )
            }

            Log.d(TAG, "[微博] 获取到播放信息")

            val title = playInfo.optString("title", "")
            val authorName = playInfo.optString("author", "")

            var avatarUrl = playInfo.optString("avatar", "")
            if (avatarUrl.startsWith("//")) {
                avatarUrl = "https:$avatarUrl"
            } else if (avatarUrl.startsWith("http://")) {
                avatarUrl = avatarUrl.replace("http://", "https://")
            }

            var publishDate = playInfo.optString("created_at", "")
            try {

                // This expects Twitter-style text such as weekday, month, day, time, zone offset
                // and year. Any parse failure, including an empty field, is caught and leaves the
                // raw string.
                val inputFormat = java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.ENGLISH)
                val date = inputFormat.parse(publishDate)
                if (date != null) {
                    // The output uses the JVM default time zone and locale, so the same instant
                    // can print differently on different devices.
                    val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    publishDate = outputFormat.format(date)
                }
            } catch (e: Exception) {
                Log.w(TAG, "[微博] 发布时间解析失败", e)
            }

            // cover_image is preferred; pic is used only when it is blank. The same https
            // normalisation as for the avatar follows.
            var coverUrl = playInfo.optString("cover_image", "")
            if (coverUrl.isBlank()) {
                coverUrl = playInfo.optString("pic", "")
            }
            if (coverUrl.startsWith("//")) {
                coverUrl = "https:$coverUrl"
            } else if (coverUrl.startsWith("http://")) {
                coverUrl = coverUrl.replace("http://", "https://")
            }

            val duration = playInfo.optLong("duration", 0L)
            val playCount = playInfo.optLong("play_count", 0L).toString()

            val urls = playInfo.optJSONObject("urls")

            val videoUrl: String
            val videoLinks = mutableListOf<VideoLink>()

            if (urls != null) {

                // These keys must equal the API's quality labels exactly, since they are looked up
                // in qualityUrls as plain strings.
                val sortedKeys = listOf(
                    "高清 1080P",
                    "高清 720P",
                    "标清 480P",
                    "流畅 360P"
                )

                val qualityUrls = mutableMapOf<String, String>()

                val keys = urls.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = urls.optString(key, "")
                    if (value.isNotBlank()) {
                        val finalValue = if (value.startsWith("http")) value else "http:$value"

                        qualityUrls[key] = finalValue
                    }
                }

                Log.d(TAG, "[微博] 解析到清晰度数量: ${qualityUrls.size}")

                var firstUrl = ""
                // Listed qualities are added in preference order, and firstUrl becomes the best
                // one present. For example, with only 720P and 480P returned, 720P comes first and
                // is the main URL.
                sortedKeys.forEach { quality ->
                    val qualityUrl = qualityUrls[quality]
                    if (qualityUrl != null) {
                        videoLinks.add(VideoLink(qualityUrl, quality, "video"))
                        if (firstUrl.isBlank()) {
                            firstUrl = qualityUrl
                        }
                    }
                }

                // Unlisted labels are appended after the listed ones, in the order the JSON keys
                // were read (mutableMapOf keeps insertion order). They set firstUrl only when no
                // listed quality existed.
                qualityUrls.forEach { (quality, url) ->
                    if (!sortedKeys.contains(quality)) {
                        videoLinks.add(VideoLink(url, quality, "video"))
                        if (firstUrl.isBlank()) {
                            firstUrl = url
                        }
                    }
                }

                videoUrl = firstUrl

            } else {

                Log.e(TAG, "[微博] 播放地址urls为空")
                // This path still ends in a success result, with an empty videoUrl and no links.
                videoUrl = ""
            }

            Log.d(TAG, "[微博] 解析成功, author=$authorName, videoLinks=${videoLinks.size}")

            // Parameters after platform are passed by position, so their order must match
            // ParseResult's constructor.
            ParseResult(
                success = true,
                videoUrl = videoUrl,
                title = title,
                cover = coverUrl,
                author = authorName,
                authorAvatar = avatarUrl,
                publishTime = publishDate,
                platform = "微博",
                emptyList(),
                "",
                videoLinks = videoLinks
            )

        } catch (e: Exception) {
            // The exception message is added to the user-facing error text.
            Log.e(TAG, "[微博] 解析异常", e)
            ParseResult(
                success = false,
                errorMessage = "微博解析失败: ${e.message}"
            )
        }
    }
}
