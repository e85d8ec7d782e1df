/*
 * Resolves a shared post link to its page and pulls either a video or an image set from JSON state
 * embedded in that page's HTML. parse follows redirects, fetches the HTML once, then tries
 * parseVideo and, if that yields no success, parseImages on the same text. Both helpers return
 * null instead of throwing, so parse can fall through to the next strategy and end with a failed
 * ParseResult. The object holds only constants, with no mutable state between calls.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import com.evdanex.video.ui.parser.engine.VideoLink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object KuaishouParser {

    private const val TAG = "Parser"

    /**
     * Sent with the cookie on both the redirect lookup and the page fetch, so the server answers
     * as it would to a desktop browser.
     */
    const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36"

    private const val COOKIE = "YOUR_KUAISHOU_COOKIE"

    /**
     * Date takes epoch milliseconds, so the timestamp fields are treated as milliseconds; output
     * uses the device's default locale.
     */
    private fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /**
     * Never throws: any failure becomes a ParseResult with success = false and a message. Network
     * errors from the page fetch reach the outer catch, whose message includes e.message.
     */
    fun parse(url: String): ParseResult {
        Log.d(TAG, "[快手] 开始解析: $url")
        try {
            val headers = mapOf("User-Agent" to USER_AGENT, "Cookie" to COOKIE)
            // A failed redirect lookup is not fatal; the original URL is fetched as is.
            var finalUrl = url
            try {
                finalUrl = HttpUtils.getRedirectUrl(url, headers)
            } catch (e: Exception) {
                Log.w(TAG, "[快手] 解析重定向失败, 使用原url", e)
            }
            Log.d(TAG, "[快手] 重定向后url: $finalUrl")

            val html = HttpUtils.get(finalUrl, headers)
            Log.d(TAG, "[快手] 请求页面成功, html长度=${html.length}")

            // A null result or one with success false moves on to the image strategy rather than
            // returning.
            var result = try {
                parseVideo(html)
            } catch (e: Exception) {
                Log.e(TAG, "[快手] 视频解析异常", e)
                null
            }
            if (result?.success == true) {
                Log.d(TAG, "[快手] 视频解析成功")
                return result
            }

            result = try {
                parseImages(html)
            } catch (e: Exception) {
                Log.e(TAG, "[快手] 图片解析异常", e)
                null
            }
            if (result?.success == true) {
                Log.d(TAG, "[快手] 图片解析成功")
                return result
            }

            Log.e(TAG, "[快手] 未找到视频或图片数据")
            return ParseResult(success = false, errorMessage = "快手解析失败：未找到视频或图片数据")
        } catch (e: Exception) {
            Log.e(TAG, "[快手] 解析异常", e)
            return ParseResult(success = false, errorMessage = "快手解析失败: ${e.message}")
        }
    }

    /**
     * Reads the Apollo cache and collects one stream URL per photo entry. It returns null when the
     * block is missing, when no URL is found, or on any exception.
     */
    private fun parseVideo(html: String): ParseResult? {
        return try {
            var jsonText = HttpUtils.extractJsonBlock(html, "__APOLLO_STATE__")
            // Replaces the JavaScript literal undefined with null so that JSONObject can parse the
            // block.
            jsonText = jsonText?.replace("undefined", "null")
            if (jsonText == null) {
                Log.d(TAG, "[快手] 未匹配到 __APOLLO_STATE__")
                return null
            }
            Log.d(TAG, "[快手] 提取到 __APOLLO_STATE__")

            val json = JSONObject(jsonText)
            var image = ""
            val videoUrls = mutableListOf<String>()
            var videoTitle = ""
            var author = ""
            var authorAvatar = ""
            var publishTime = ""
            var timestamp = 0L
            val videos = mutableListOf<VideoLink>()

            // Entries may sit under defaultClient or at the top level; the code checks
            // defaultClient first.
            val keyRoot = json.optJSONObject("defaultClient") ?: json
            val keyIterator = keyRoot.keys()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next()
                when {
                    // Keys are the type name plus an id, so prefix matching finds entries without
                    // knowing the id. When several matches exist, iteration order decides which
                    // one's fields remain.
                    key.startsWith("VisionVideoDetailAuthor:") -> {
                        val authorObj = keyRoot.getJSONObject(key)
                        author = authorObj.optString("name", "")
                        authorAvatar = authorObj.optString("headerUrl", "")
                    }
                    key.startsWith("VisionVideoDetailPhoto:") -> {
                        val photoObj = keyRoot.getJSONObject(key)
                        videoTitle = photoObj.optString("caption", "")
                        image = photoObj.optString("coverUrl", "")
                        // Caption, cover and timestamp are overwritten by each photo entry, but
                        // URLs accumulate in videoUrls.
                        timestamp = photoObj.optLong("timestamp", 0)

                        val videoResource = photoObj.optJSONObject("videoResource")
                        var videoUrl = ""
                        if (videoResource != null) {
                            val adaptationSet = videoResource.optJSONObject("json")
                                ?.optJSONObject("h264")
                                ?.optJSONArray("adaptationSet")
                            // Only the h264 adaptation set is read; a missing or empty array
                            // leaves videoUrl blank for this entry.
                            if (adaptationSet != null && adaptationSet.length() > 0) {
                                // Prefer the first lane that looks like video, else fall back to the first lane
                                var videoLane: JSONObject? = null
                                for (li in 0 until adaptationSet.length()) {
                                    val lane = adaptationSet.optJSONObject(li) ?: continue
                                    val mime = lane.optString("mimeType", "").lowercase()
                                    val width = lane.optInt("width", 0)
                                    // A lane counts as video if its mimeType mentions video or it
                                    // reports a positive width. For example, an audio lane with
                                    // width 0 is skipped.
                                    if (mime.contains("video") || width > 0) {
                                        videoLane = lane
                                        break
                                    }
                                }
                                // If no lane matched, the first element is used, which may itself
                                // be null if it is not an object.
                                if (videoLane == null) videoLane = adaptationSet.optJSONObject(0)

                                val reps = videoLane?.optJSONArray("representation")
                                if (reps != null && reps.length() > 0) {
                                    // Only the first representation is used; further ones are
                                    // ignored.
                                    val rep = reps.getJSONObject(0)
                                    val backupUrl = rep.optJSONArray("backupUrl")
                                    val oldUrl = rep.optJSONArray("url")
                                    val base = rep.optString("baseUrl", "")

                                    // Source order is the first backupUrl entry, then the first
                                    // url entry, then baseUrl; a blank result adds nothing.
                                    videoUrl = when {
                                        backupUrl != null && backupUrl.length() > 0 ->
                                            backupUrl.optString(0, "")
                                        oldUrl != null && oldUrl.length() > 0 ->
                                            oldUrl.optString(0, "")
                                        base.isNotBlank() -> base
                                        else -> ""
                                    }

                                    if (videoUrl.isNotBlank()) {
                                        videoUrls.add(videoUrl)
                                        videos.add(VideoLink(videoUrl, "视频1", "video"))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An empty list means the page is probably not a video post, so parse can try images.
            if (videoUrls.isEmpty()) {
                Log.d(TAG, "[快手] 视频模式未提取到视频地址")
                return null
            }

            Log.d(TAG, "[快手] 视频模式解析成功, author=$author, videoCount=${videoUrls.size}")
            // publishTime stays empty unless the timestamp is positive; a timestamp of 0 gives "".
            if (timestamp > 0) publishTime = formatTime(timestamp)
            ParseResult(
                success = true,
                videoUrl = videoUrls.firstOrNull() ?: "",
                title = videoTitle,
                cover = image,
                author = author,
                authorAvatar = authorAvatar,
                publishTime = publishTime,
                platform = "快手",
                images = emptyList(),
                videoLinks = videos,
            )
        } catch (e: Exception) {
            Log.e(TAG, "[快手] 视频解析异常", e)
            null
        }
    }

    /**
     * Reads the initial-state block for an image atlas and builds absolute image URLs. It returns
     * null on a missing block, no atlas, no usable image, or any exception.
     */
    private fun parseImages(html: String): ParseResult? {
        return try {
            var jsonText = HttpUtils.extractJsonBlock(html, "__INIT_STATE__")
            jsonText = jsonText?.replace("undefined", "null")
            if (jsonText == null) {
                // Falls back to a second marker name when the first is not found.
                jsonText = HttpUtils.extractJsonBlock(html, "INIT_STATE")
                jsonText = jsonText?.replace("undefined", "null")
            }
            if (jsonText == null) {
                Log.d(TAG, "[快手] 未匹配到 INIT_STATE")
                return null
            }
            Log.d(TAG, "[快手] 提取到 INIT_STATE")

            val jsonData = JSONObject(jsonText)
            var targetData: JSONObject? = null
            // Takes the first top-level object that has an atlas key; other entries are ignored.
            val iterator = jsonData.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = jsonData.optJSONObject(key)
                if (value != null && value.has("atlas")) {
                    targetData = value
                    break
                }
            }

            if (targetData == null) {
                Log.d(TAG, "[快手] INIT_STATE 中未找到 atlas")
                return null
            }

            val photo = targetData.optJSONObject("photo")
            val videoTitle = photo?.optString("caption", "") ?: ""
            val author = photo?.optString("userName", "") ?: ""
            val authorAvatar = photo?.optString("headUrl", "") ?: ""
            val coverUrl = photo?.optString("coverUrl", "") ?: ""
            // photo is optional; without it, text fields are empty and the timestamp is 0.
            val timestamp = photo?.optLong("timestamp", 0) ?: 0L

            // has("atlas") could have matched a non-object value, so this returns null in that
            // case.
            val atlas = targetData.optJSONObject("atlas") ?: return null

            val cdnList = atlas.optJSONArray("cdnList")
            // Only the first CDN host is used for all relative paths.
            val cdn = if (cdnList != null && cdnList.length() > 0) {
                cdnList.getJSONObject(0).optString("cdn", "")
            } else ""

            val imageList = atlas.optJSONArray("list")
            val images = mutableListOf<String>()
            if (imageList != null) {
                for (i in 0 until imageList.length()) {
                    var imgUrl = imageList.optString(i, "")
                    // With a blank CDN, every entry is dropped, even ones that are already
                    // absolute URLs. For example, a list of three paths with an empty cdn gives no
                    // images and a null result.
                    if (imgUrl.isNotBlank() && cdn.isNotBlank()) {
                        // Relative paths are joined directly after the host with no separator
                        // added, so they are expected to begin with a slash.
                        if (!imgUrl.startsWith("http")) {
                            imgUrl = "https://$cdn$imgUrl"
                        }
                        images.add(imgUrl)
                    }
                }
            }

            if (images.isEmpty()) {
                Log.d(TAG, "[快手] 图片模式未提取到图片地址")
                return null
            }

            Log.d(TAG, "[快手] 图片模式解析成功, author=$author, imageCount=${images.size}")
            val publishTime = if (timestamp > 0) formatTime(timestamp) else ""
            // The cover falls back to the first image when the photo has none, and videoUrl is
            // left empty for image posts.
            ParseResult(
                success = true,
                videoUrl = "",
                title = videoTitle,
                cover = coverUrl.ifBlank { images.firstOrNull() ?: "" },
                author = author,
                authorAvatar = authorAvatar,
                publishTime = publishTime,
                platform = "快手",
                images = images,
            )
        } catch (e: Exception) {
            Log.e(TAG, "[快手] 图片解析异常", e)
            null
        }
    }
}
