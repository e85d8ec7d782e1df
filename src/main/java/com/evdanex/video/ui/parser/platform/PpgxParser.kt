/*
 * Turns a share link into a ParseResult by pulling a numeric pid from the URL, posting it as JSON
 * to a content endpoint, and reading post and author fields from the reply. If the link has no
 * pid, the redirect target from HttpUtils.getRedirectUrl is tried once. The title, publish time,
 * first usable video URL, image frame URLs, cover and avatar are collected from the reply's nested
 * objects. Any exception along the way is caught and returned as a failed result carrying the
 * exception message.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object PpgxParser {

    private const val TAG = "Parser"

    fun parse(url: String): ParseResult {
        Log.d(TAG, "[皮皮搞笑] 开始解析: $url")

        return try {
            // It is a var so it can be replaced by the pid found after resolving a short link.
            var pid = extractPid(url)
            Log.d(TAG, "[皮皮搞笑] 初始提取 pid=$pid")

            if (pid == null) {
                // resolveShortUrl returns the input URL when the request fails, so a failure here
                // leads to a null pid and the error result below.
                val resolvedUrl = resolveShortUrl(url)
                Log.d(TAG, "[皮皮搞笑] 短链接解析后: $resolvedUrl")
                pid = extractPid(resolvedUrl)
                Log.d(TAG, "[皮皮搞笑] 短链接解析后 pid=$pid")
            }

            if (pid == null) {
                Log.e(TAG, "[皮皮搞笑] 无法提取 pid")
                return ParseResult(success = false, errorMessage = "无法提取皮皮搞笑 pid")
            }

            val body = JSONObject().apply {
                // The regex only captures digits, so toLong fails only when the value is out of
                // Long range; that NumberFormatException is caught below.
                put("pid", pid.toLong())
                put("type", "post")
            }.toString()

            Log.d(TAG, "[皮皮搞笑] 请求API: https://h5.ippzone.com/ppapi/share/fetch_content, body=$body")

            val response = HttpUtils.post(
                url = "https://h5.ippzone.com/ppapi/share/fetch_content",
                body = body,
                headers = mapOf("Content-Type" to "application/json")
            )

            val root = JSONObject(response)
            Log.d(TAG, "[皮皮搞笑] API响应解析成功")

            val data = root.optJSONObject("data")
            if (data == null) {
                Log.e(TAG, "[皮皮搞笑] 返回数据为空")
                return ParseResult(success = false, errorMessage = "皮皮搞笑返回数据为空")
            }

            val post = data.optJSONObject("post")
            if (post == null) {
                Log.e(TAG, "[皮皮搞笑] post 为空, data=${data.toString().take(500)}")
                return ParseResult(success = false, errorMessage = "皮皮搞笑 post 为空")
            }

            val postKeys = post.keys().asSequence().toList()
            Log.d(TAG, "[皮皮搞笑] post keys: $postKeys")

            val title = post.optString("content", "").ifBlank { "皮皮搞笑视频" }

            // "ct" is a Unix timestamp in seconds
            val ct = post.optLong("ct", 0L)
            // A missing, zero or negative ct gives an empty publish time instead of a formatted
            // one.
            val createTime = if (ct > 0L) formatTime(ct) else ""

            var videoUrl = ""
            var coverUrl = ""

            val videosObj = post.optJSONObject("videos")
            if (videosObj != null && videosObj.length() > 0) {
                Log.d(TAG, "[皮皮搞笑] videos对象: ${videosObj.length()} 个元素")
                // Entries are visited in JSONObject key order, and values that are not objects are
                // skipped. The cover can come from an earlier entry than the one that supplies the
                // video URL.
                val videoKeys = videosObj.keys()
                while (videoKeys.hasNext()) {
                    val key = videoKeys.next()
                    val value = videosObj.optJSONObject(key)

                    if (value != null) {
                        val itemStr = value.toString()
                        Log.d(TAG, "[皮皮搞笑] videos[$key] 是对象: ${itemStr.take(200)}")
                        // Each name is tried in turn, so "mp4_url" is read only when "url" is
                        // absent or blank.
                        val playUrl = value.optString("url", "")
                            .ifBlank { value.optString("mp4_url", "") }
                            .ifBlank { value.optString("video_url", "") }
                            .ifBlank { value.optString("play_url", "") }
                        Log.d(TAG, "[皮皮搞笑] videos[$key] url=$playUrl")
                        if (playUrl.isNotBlank()) {
                            if (videoUrl.isBlank()) {
                                videoUrl = playUrl
                            }
                        }
                        val cover = value.optString("cover", "")
                        if (cover.isNotBlank() && coverUrl.isBlank()) {
                            coverUrl = cover
                        }
                        // The loop stops only once a video URL exists. Entries with a cover but no
                        // URL keep it going.
                        if (videoUrl.isNotBlank()) {
                            break
                        }
                    }
                }
            } else {
                Log.d(TAG, "[皮皮搞笑] videos对象为空或不存在")
            }

            Log.d(TAG, "[皮皮搞笑] 最终视频URL: $videoUrl")

            val images = mutableListOf<String>()
            val imgsArray = post.optJSONArray("imgs")
            if (imgsArray != null) {
                for (index in 0 until imgsArray.length()) {
                    // getJSONObject throws if an element is not an object, which ends the whole
                    // parse in the catch block.
                    val imgId = imgsArray.getJSONObject(index).optString("id", "")
                    if (imgId.isNotBlank()) {
                        // The id is encoded so reserved characters cannot break the path of the
                        // frame URL.
                        val encodedId = URLEncoder.encode(imgId, "UTF-8")
                        images.add("https://file.ippzone.com/img/frame/id/$encodedId")
                    }
                }
            }
            // The first image, if any, takes precedence over the video cover
            if (images.isNotEmpty()) {
                // This overrides any cover taken from the videos object.
                coverUrl = images[0]
            }

            val review = data.optJSONObject("review")
            val member = review?.optJSONObject("member")

            val author = member?.optString("name", "") ?: ""
            var avatar = ""
            if (member != null) {
                val avatarUrls = member.optJSONObject("avatar_urls")
                if (avatarUrls != null) {
                    // "aspect_low" is preferred and "origin" is the fallback. Only the first URL
                    // of the chosen array is used.
                    val origin = avatarUrls.optJSONObject("aspect_low")
                        ?: avatarUrls.optJSONObject("origin")
                    val urls = origin?.optJSONArray("urls")
                    avatar = if (urls != null && urls.length() > 0) {
                        urls.optString(0, "")
                    } else {
                        ""
                    }
                }
            }

            Log.d(TAG, "[皮皮搞笑] 解析成功, author=$author, hasVideo=${videoUrl.isNotBlank()}, imageCount=${images.size}")

            // success is true even when videoUrl is blank, as for image-only posts, and images may
            // be empty.
            return ParseResult(
                success = true,
                videoUrl = ensureHttps(videoUrl),
                title = title,
                cover = ensureHttps(coverUrl),
                author = author,
                authorAvatar = ensureHttps(avatar),
                publishTime = createTime,
                platform = "皮皮搞笑",
                images = images
            )
        } catch (e: Exception) {
            Log.e(TAG, "[皮皮搞笑] 解析异常", e)
            ParseResult(success = false, errorMessage = "皮皮搞笑解析失败: ${e.message}")
        }
    }

    private fun extractPid(url: String): String? {
        // The query parameter is checked before the path, so ".../post/12?pid=34" yields "34".
        val pidRegex = Regex("[?&]pid=(\\d+)")
        val shareRegex = Regex("/post/(\\d+)")

        val matchPid = pidRegex.find(url)
        if (matchPid != null) {
            return matchPid.groupValues[1]
        }

        val matchPost = shareRegex.find(url)
        if (matchPost != null) {
            return matchPost.groupValues[1]
        }

        return null
    }

    /**
     * Any exception from the redirect lookup is logged, and the original URL is returned
     * unchanged.
     */
    private fun resolveShortUrl(url: String): String =
        try {
            val headers = mapOf(
                "User-Agent" to "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/137.0.0.0 Safari/537.36"
            )
            HttpUtils.getRedirectUrl(url, headers)
        } catch (e: Exception) {
            Log.w(TAG, "[皮皮搞笑] 短链接解析失败", e)
            url
        }

    private fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // ct is in seconds, while Date expects milliseconds, hence the factor of 1000. The result
        // uses the device's default time zone and locale.
        return sdf.format(Date(timestamp * 1000))
    }

    private fun ensureHttps(url: String): String =
        if (url.startsWith("http://")) {
            url.replace("http://", "https://")
        } else {
            url
        }
}
