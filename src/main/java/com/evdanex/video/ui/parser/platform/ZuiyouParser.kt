/*
 * Turns a share link into a ParseResult by reading the numeric pid from the link's query string
 * and POSTing it as JSON to the post-detail API. The reply's data.post object is then read for
 * text, publish time, author name and avatar, image URLs and the first usable video URL with its
 * cover. Missing fields fall back to empty strings, so only a missing pid, data or post gives an
 * early failure result. Any exception thrown along the way, from the request, JSON parsing or
 * number conversion, is caught and turned into a failed result carrying the exception message.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import org.json.JSONObject

/**
 * 最右解析器
 * 使用API: https://share.xiaochuankeji.cn/planck/share/post/detail_h5
 */
object ZuiyouParser {

    private const val TAG = "Parser"

    /**
     * 从分享链接提取 pid 参数
     */
    private fun extractPid(url: String): String? {
        // Takes the digit run after "pid=" when it follows "?" or "&". For example,
        // "…/post?pid=123&from=x" yields "123", and a link without a pid query parameter yields
        // null.
        val pattern = "[?&]pid=(\\d+)"
        val regex = Regex(pattern)
        val matchResult = regex.find(url)
        return matchResult?.groupValues?.get(1)
    }

    /**
     * 格式化时间戳为可读时间
     */
    private fun formatTime(timestamp: Long): String {
        // Treats the timestamp as seconds and multiplies by 1000 for Date, which expects
        // milliseconds. It is formatted in the device's default time zone, so ct=1 gives the first
        // second after the epoch in local time.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
        return sdf.format(java.util.Date(timestamp * 1000))
    }

    /**
     * 将 HTTP URL 转换为 HTTPS
     */
    private fun ensureHttps(url: String): String {
        return if (url.startsWith("http://")) {
            url.replace("http://", "https://")
        } else {
            url
        }
    }

    /**
     * 解析最右视频链接
     */
    fun parse(url: String): ParseResult {
        Log.d(TAG, "[最右] 开始解析: $url")

        // Every return inside this block is a ParseResult, and any exception falls through to the
        // catch at the end, so callers never see a throw from here.
        return try {
            // 1. 提取 pid
            val pid = extractPid(url)
            if (pid == null) {
                Log.e(TAG, "[最右] 无法提取 pid")
                return ParseResult(
                    success = false,
                    errorMessage = "无法提取最右 pid"
                )
            }

            Log.d(TAG, "[最右] 提取到 pid: $pid")

            // 2. 构建请求体
            val requestBody = JSONObject().apply {
                // toLong can throw for a digit run too long for a Long, such as twenty nines; that
                // exception lands in the catch below and produces a failed result.
                put("pid", pid.toLong())
                put("h_av", "5.2.13.011")
            }

            val apiUrl = "https://share.xiaochuankeji.cn/planck/share/post/detail_h5"
            Log.d(TAG, "[最右] 请求API: $apiUrl")

            // 3. 发送 POST 请求（使用正确的 Content-Type）
            val response = HttpUtils.post(
                url = apiUrl,
                body = requestBody.toString(),
                headers = mapOf("Content-Type" to "application/json")
            )

            // 4. 解析响应
            val json = JSONObject(response)
            Log.d(TAG, "[最右] API响应解析成功")

            // optJSONObject returns null both for an absent key and for a non-object value, so
            // either case is reported as empty data.
            val data = json.optJSONObject("data")
            if (data == null) {
                Log.e(TAG, "[最右] 返回数据为空")
                return ParseResult(
                    success = false,
                    errorMessage = "最右返回数据为空"
                )
            }

            val post = data.optJSONObject("post")
            if (post == null) {
                Log.e(TAG, "[最右] post 为空, data=${data.toString().take(500)}")
                return ParseResult(
                    success = false,
                    errorMessage = "最右 post 为空"
                )
            }

            Log.d(TAG, "[最右] post keys: ${post.keys().asSequence().toList()}")

            val content = post.optString("content", "")
            // ct is read as epoch seconds; 0 or a missing field leaves publishTime empty instead
            // of formatting the epoch.
            val ct = post.optLong("ct", 0L)
            val publishTime = if (ct > 0) formatTime(ct) else ""

            // 获取作者信息
            val member = post.optJSONObject("member")
            // The avatar is looked up in this order: the first entry of
            // avatar_urls.aspect_low.urls, then the first entry of avatar_urls.origin.urls when
            // aspect_low is missing, then the plain avatar field. An aspect_low object with an
            // empty or missing urls array yields "" without trying the later fallbacks.
            val authorName = member?.optString("name", "") ?: ""

            // 获取作者头像
            val authorAvatar = if (member != null) {
                // 首先尝试从avatar_urls.aspect_low.urls.0获取
                member.optJSONObject("avatar_urls")?.let { avatarUrls ->
                    avatarUrls.optJSONObject("aspect_low")?.let { aspectLow ->
                        aspectLow.optJSONArray("urls")?.let { urlsArray ->
                            if (urlsArray.length() > 0) urlsArray.optString(0, "") else ""
                        } ?: ""
                    } ?: run {
                        // 如果aspect_low不存在，尝试从origin获取，再退回avatar字段
                        avatarUrls.optJSONObject("origin")?.optJSONArray("urls")?.let { originUrls ->
                            if (originUrls.length() > 0) originUrls.optString(0, "") else ""
                        } ?: member.optString("avatar", "")
                    }
                } ?: run {
                    // 如果avatar_urls不存在，尝试直接从avatar字段获取
                    member.optString("avatar", "")
                }
            } else {
                member?.optString("avatar", "") ?: ""
            }

            // 获取图片URL
            val imgs = post.optJSONArray("imgs")
            val imageList = mutableListOf<String>()

            if (imgs != null) {
                for (i in 0 until imgs.length()) {
                    // getJSONObject throws when an imgs entry is not an object, which fails the
                    // whole parse through the catch rather than skipping that entry.
                    val img = imgs.getJSONObject(i)
                    val urls = img.optJSONObject("urls")
                    // 使用 540_webp 格式
                    val urls540Webp = urls?.optJSONObject("540_webp")
                    // Only the 540_webp rendition is used; an image without it is left out of
                    // imageList, so imageList can be shorter than imgs.
                    if (urls540Webp != null) {
                        val urlsArray = urls540Webp.optJSONArray("urls")
                        if (urlsArray != null && urlsArray.length() > 0) {
                            var imageUrl = urlsArray.optString(0, "")
                            imageUrl = ensureHttps(imageUrl)
                            imageList.add(imageUrl)
                        }
                    }
                }
            }

            // 获取视频URL - 支持多种格式
            var videoUrl = ""
            var coverImage = ""

            // 从 videos 获取视频URL
            if (videoUrl.isBlank()) {
                val videosObj = post.optJSONObject("videos")
                if (videosObj != null && videosObj.length() > 0) {
                    Log.d(TAG, "[最右] videos对象: ${videosObj.length()} 个元素")
                    // 遍历找第一个有效的视频URL
                    var found = false
                    // Keys are visited in the JSONObject's iteration order, and the found flag
                    // stops the loop after the first entry that yields a non-blank URL.
                    for (key in videosObj.keys()) {
                        if (found) break
                        val videoInfo = videosObj.optJSONObject(key)
                        if (videoInfo != null) {
                            // 如果是对象格式，提取url字段
                            Log.d(TAG, "[最右] videos[$key] 是对象: ${videoInfo.toString().take(200)}")
                            // The URL fields are tried in order url, mp4_url, video_url, play_url,
                            // and the first non-blank one wins.
                            videoUrl = videoInfo.optString("url", "")
                            // 尝试其他可能的字段
                            if (videoUrl.isBlank()) videoUrl = videoInfo.optString("mp4_url", "")
                            if (videoUrl.isBlank()) videoUrl = videoInfo.optString("video_url", "")
                            if (videoUrl.isBlank()) videoUrl = videoInfo.optString("play_url", "")
                            Log.d(TAG, "[最右] videos[$key] url=$videoUrl")
                            // 只保留第一个非空封面
                            val cover = videoInfo.optString("cover", "")
                            // The cover comes from the first entry that has one, even if a later
                            // entry is the one that supplies the video URL.
                            if (cover.isNotBlank() && coverImage.isBlank()) {
                                coverImage = cover
                            }
                            if (videoUrl.isNotBlank()) {
                                found = true  // 找到有效URL，标记退出
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "[最右] videos对象为空，尝试videos数组")
                    // 从 videos 数组获取
                    val videosArray = post.optJSONArray("videos")
                    Log.d(TAG, "[最右] videos数组: ${videosArray?.length() ?: 0} 个元素")
                    // The array branch applies the same field order and first-wins rules as the
                    // object branch, and also accepts plain string entries.
                    var found = false
                    if (videosArray != null) {
                        for (i in 0 until videosArray.length()) {
                            if (found) break
                            val videoInfo = videosArray.optJSONObject(i)
                            if (videoInfo != null) {
                                Log.d(TAG, "[最右] videos[$i] 是对象: ${videoInfo.toString().take(200)}")
                                videoUrl = videoInfo.optString("url", "")
                                if (videoUrl.isBlank()) videoUrl = videoInfo.optString("mp4_url", "")
                                if (videoUrl.isBlank()) videoUrl = videoInfo.optString("video_url", "")
                                if (videoUrl.isBlank()) videoUrl = videoInfo.optString("play_url", "")
                                Log.d(TAG, "[最右] videos[$i] url=$videoUrl")
                                // 只保留第一个非空封面
                                val cover = videoInfo.optString("cover", "")
                                if (cover.isNotBlank() && coverImage.isBlank()) {
                                    coverImage = cover
                                }
                                if (videoUrl.isNotBlank()) {
                                    found = true  // 找到有效URL，标记退出
                                }
                            } else {
                                // A non-object entry is read as a string, and the first non-blank
                                // one is used as the video URL.
                                val urlStr = videosArray.optString(i, "")
                                Log.d(TAG, "[最右] videos[$i] 是字符串: $urlStr")
                                if (urlStr.isNotBlank() && videoUrl.isBlank()) {
                                    videoUrl = urlStr
                                }
                                if (videoUrl.isNotBlank()) {
                                    found = true  // 跳出外层循环
                                }
                            }
                        }
                    }
                }
            }

            Log.d(TAG, "[最右] 最终视频URL: $videoUrl")
            // A blank video URL is not a failure here, since a post with only images still
            // produces a successful result.
            if (videoUrl.isBlank()) {
                Log.e(TAG, "[最右] 视频URL为空, post=${post.toString().take(1000)}")
            }

            // 封面图：优先使用第一张图片，否则使用视频封面
            val coverUrl = if (imageList.isNotEmpty()) {
                // The first 540_webp image takes priority over the video cover, so an image post
                // never uses the video cover.
                imageList[0]
            } else if (coverImage.isNotBlank()) {
                coverImage
            } else {
                ""
            }

            // 如果视频URL和图片都为空，尝试从其他字段获取视频地址
            var resultVideoUrl = videoUrl
            // This fallback runs only when neither a video URL nor any image was found; it tries
            // the post's video field, then the first element of a videos array read as a string.
            if (videoUrl.isBlank() && imageList.isEmpty()) {
                resultVideoUrl = post.optString("video", "")
                if (resultVideoUrl.isBlank()) {
                    // 尝试获取视频数组
                    val videoArray = post.optJSONArray("videos")
                    resultVideoUrl = videoArray?.optString(0, "") ?: ""
                }
            }

            Log.d(TAG, "[最右] 解析成功, author=$authorName, hasVideo=${videoUrl.isNotBlank()}, imageCount=${imageList.size}")

            // 确保所有URL都是HTTPS
            ParseResult(
                success = true,
                videoUrl = ensureHttps(resultVideoUrl),
                title = content,
                cover = ensureHttps(coverUrl),
                author = authorName,
                authorAvatar = ensureHttps(authorAvatar),
                publishTime = publishTime,
                platform = "最右",
                images = imageList,
                errorMessage = null
            )
        } catch (e: Exception) {
            // The failure message includes e.message, which can be null and then reads as "null".
            Log.e(TAG, "[最右] 解析异常", e)
            ParseResult(
                success = false,
                errorMessage = "最右解析失败: ${e.message}"
            )
        }
    }
}
