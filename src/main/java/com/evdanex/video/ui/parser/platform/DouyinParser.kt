/*
 * Turns a Douyin share link into a ParseResult. parse resolves the link's redirect, pulls the
 * numeric video or note id from it, then tries four page URLs in order, each with its own
 * User-Agent and optional Cookie, until one page holds a RENDER_DATA script. That script's
 * URL-encoded JSON is decoded and passed to processMediaByType, which reads app.videoDetail and
 * fills video links, image URLs, audio, cover and author fields by mediaType.
 * fetchDataWithCustomUA does each GET without following redirects, and getBestVideoUrl picks one
 * src from a playAddr array. Exceptions inside parse come back as a ParseResult with success =
 * false instead of being thrown.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import com.evdanex.video.ui.parser.engine.VideoLink
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 抖音解析器 - 解析抖音短视频/图集
 */
object DouyinParser {

    private const val TAG = "Parser"
    /**
     * Sent with strategies 1 and 4, and used as the default cookie argument of
     * fetchDataWithCustomUA.
     */
    private const val COOKIE = "YOUR_DOUYIN_COOKIE"
    /**
     * Desktop User-Agent used by strategy 1.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.69 Safari/537.36"

    /**
     * 从URL中提取modal_id
     */
    private fun extractModalId(url: String): String? {
        // 匹配 video/xxxx 或 note/xxxx
        val match = Regex("(video|note)/(\\d+)").find(url)
        // Group 2 holds only the digits, so ".../video/7123?x=1" gives "7123". Returns null when
        // neither a video/ nor a note/ segment followed by digits appears.
        return match?.groupValues?.get(2)
    }

    /**
     * 格式化时间戳
     */
    private fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // createTime is in seconds while Date takes milliseconds, hence the factor of 1000. The
        // text uses the device's default time zone.
        return sdf.format(Date(timestamp * 1000))
    }

    /**
     * 解析抖音视频/图集
     */
    fun parse(url: String): ParseResult {
        Log.d(TAG, "[抖音] 开始解析: $url")

        try {
            // 获取重定向后的URL
            val redirectUrl = try {
                // A failed redirect lookup does not end the parse; the original url is kept, so a
                // link that already holds the id still works.
                HttpUtils.getRedirectUrl(url)
            } catch (e: Exception) {
                Log.w(TAG, "[抖音] get_redirect_url失败, 使用原url", e)
                url
            }
            Log.d(TAG, "[抖音] 重定向后url: $redirectUrl")

            val modalId = extractModalId(redirectUrl)
            // Without an id none of the strategy URLs can be built, so parsing stops here.
            if (modalId == null) {
                Log.e(TAG, "[抖音] 无法提取 modal_id")
                return ParseResult(success = false, errorMessage = "无法解析URL")
            }
            Log.d(TAG, "[抖音] 提取到 modal_id: $modalId")

            // 策略1: 使用电脑端UA访问user/self页面
            val strategy1Url = "https://www.douyin.com/user/self?modal_id=$modalId&showTab=like"
            // 策略2: 使用移动端UA访问video页面
            val strategy2Url = "https://www.douyin.com/video/$modalId"
            // 策略3: 使用电脑端UA(不带Cookie)访问user/self页面
            val strategy3Url = "https://www.douyin.com/user/self?modal_id=$modalId&showTab=like"

            // 构造请求URL列表
            val urls = listOf(
                Triple(strategy1Url, USER_AGENT, COOKIE),
                Triple(strategy2Url, "Mozilla/5.0 (Linux; Android 10; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.162 Mobile Safari/537.36", ""),
                Triple(strategy3Url, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36", ""),
                Triple("https://www.douyin.com/note/$modalId", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.69 Safari/537.36", COOKIE)
            )

            var renderDataJson: JSONObject? = null
            var htmlContent = ""
            var lastError = ""

            // Strategies run in list order, and the first page that yields RENDER_DATA ends the
            // loop. Strategies 1 and 3 share a URL and differ only in User-Agent and Cookie.
            for ((index, testTripleUrl) in urls.withIndex()) {
                val (testUrl, ua, cookie) = testTripleUrl
                Log.d(TAG, "[抖音] 尝试策略${index + 1}: $testUrl")

                val fetchResult = fetchDataWithCustomUA(testUrl, ua, cookie)
                val (content, code) = fetchResult

                // Overwritten on each attempt so the regex below only ever sees the current
                // strategy's page.
                htmlContent = content
                Log.d(TAG, "[抖音] 策略${index + 1}返回, code=$code, 长度=${content.length}")

                // fetchDataWithCustomUA does not follow redirects, so a 301 or 302 is resolved
                // here and fetched once more with the same UA and cookie. A further redirect is
                // not followed.
                if (code == 301 || code == 302) {
                    val l = HttpUtils.getRedirectUrl(testUrl)
                    Log.d(TAG, "[抖音] 策略${index + 1}收到$code, 重定向到: $l")
                    val (content2, code2) = fetchDataWithCustomUA(l, ua, cookie)
                    htmlContent = content2
                    Log.d(TAG, "[抖音] 策略${index + 1}重定向后 code=$code2, 长度=${content2.length}")
                }

                // 提取RENDER_DATA
                val regex = Regex("<script id=\"RENDER_DATA\" type=\"application/json\">(.*?)</script>")
                // The non-greedy group stops at the first closing script tag after the RENDER_DATA
                // opening tag.
                val match = regex.find(htmlContent)

                if (match != null) {
                    val renderData = match.groupValues[1]
                    Log.d(TAG, "[抖音] 策略${index + 1}成功提取 RENDER_DATA")
                    // The script body is URL-encoded JSON. A body that is not valid JSON throws
                    // here and reaches the outer catch.
                    val decodedData = URLDecoder.decode(renderData, "UTF-8")
                    renderDataJson = JSONObject(decodedData)
                    break
                } else {
                    // Only the latest miss is kept, so the final message names the last strategy
                    // tried.
                    lastError = "策略${index + 1}[code=$code]无RENDER_DATA; "
                }
            }

            if (renderDataJson == null) {
                Log.e(TAG, "[抖音] 所有策略失败: $lastError")
                return ParseResult(
                    success = false,
                    errorMessage = "无法获取视频数据(请尝试切换WiFi/流量): $lastError"
                )
            }

            Log.d(TAG, "[抖音] JSON解析成功")

            // Reached only when one strategy produced parsable JSON.
            return processMediaByType(renderDataJson)

        } catch (e: Exception) {
            Log.e(TAG, "[抖音] 解析异常", e)
            return ParseResult(success = false, errorMessage = "抖音解析失败: ${e.message}")
        }
    }

    /**
     * 使用自定义UA获取数据，返回内容和响应码
     */
    private fun fetchDataWithCustomUA(url: String, customUA: String, cookie: String = COOKIE): Pair<String, Int> {
        val urlObj = URL(url)
        val conn = urlObj.openConnection() as HttpURLConnection

        conn.apply {
            requestMethod = "GET"
            connectTimeout = 30000
            readTimeout = 30000

            // 设置自定义UA
            setRequestProperty("User-Agent", customUA)
            if (cookie.isNotBlank()) {
                setRequestProperty("Cookie", cookie)
            }
            setRequestProperty("Referer", "")  // 清空Referer
            // Redirects come back as a 301 or 302 code so parse can resolve them itself.
            instanceFollowRedirects = false  // 不自动跟随重定向,手动处理
        }

        // Reading responseCode sends the request.
        val responseCode = conn.responseCode
        Log.d(TAG, "[抖音] fetchDataWithCustomUA response: $responseCode")

        // Error responses are read from errorStream. When that is null, empty content is returned
        // with the code, which parse records as a miss.
        val rawStream = if (responseCode >= 400) {
            conn.errorStream ?: return Pair("", responseCode)
        } else {
            conn.inputStream
        }
        // Only gzip is unpacked; any other encoding is read as is, so the regex in parse needs
        // gzip bodies decompressed first.
        val inputStream = if (conn.contentEncoding == "gzip") {
            GZIPInputStream(rawStream)
        } else {
            rawStream
        }

        // The whole body is read into memory as UTF-8 whatever the response declares, and use
        // closes the reader and the stream beneath it.
        val content = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }

        return Pair(content, responseCode)
    }

    /**
     * 根据媒体类型处理数据
     */
    private fun processMediaByType(data: JSONObject): ParseResult {
        // 从 app.videoDetail 获取数据
        val app = data.optJSONObject("app")
        val videoDetail = app?.optJSONObject("videoDetail")

        // Valid JSON without app.videoDetail still counts as a failure.
        if (videoDetail == null) {
            return ParseResult(success = false, errorMessage = "无法获取视频数据")
        }

        // 判断媒体类型: 2=图集, 4=视频, 42=图集(可能包含动图)
        val mediaType = videoDetail.optInt("mediaType", 4)

        val authorInfo = videoDetail.optJSONObject("authorInfo")
        val title = videoDetail.optString("desc", "")
        val author = authorInfo?.optString("nickname", "") ?: ""
        // 优先使用avatarUri，然后再是avatarThumb
        val authorAvatar = authorInfo?.optString("avatarUri", "") ?: authorInfo?.optString("avatarThumb", "") ?: ""
        // A missing or zero createTime gives an empty publish time instead of the 1970 epoch.
        val pubTime = videoDetail.optLong("createTime", 0L).let { if (it > 0) formatTime(it) else "" }
        // coverUrl为空时使用video.originCover
        val coverUrl = videoDetail.optString("coverUrl", "").ifBlank {
            videoDetail.optJSONObject("video")?.optString("originCover", "") ?: ""
        }

        // 提取音频 - 优先从music获取
        val music = videoDetail.optJSONObject("music")
        // When playUrl is an object its uri is used. Otherwise optJSONObject gives null, and
        // playUrl is read as a string.
        val musicPlayUrl = music?.optJSONObject("playUrl")?.optString("uri", "") ?: music?.optString("playUrl", "") ?: ""

        val videoUrls = mutableListOf<String>()
        val videoLinks = mutableListOf<VideoLink>()
        val imageUrls = mutableListOf<String>()

        // Each branch fills videoUrls and videoLinks in step, while imageUrls is filled only by
        // the image branches.
        when (mediaType) {
            4 -> {
                // 视频
                val video = videoDetail.optJSONObject("video")
                val playAddr = video?.optJSONArray("playAddr")
                val videoUrl = getBestVideoUrl(playAddr)
                if (videoUrl.isNotBlank()) {
                    videoUrls.add(videoUrl)
                    videoLinks.add(VideoLink(videoUrl, "视频", "video"))
                }
            }
            2 -> {
                // 图集
                val images = videoDetail.optJSONArray("images")
                if (images != null) {
                    for (i in 0 until images.length()) {
                        val image = images.optJSONObject(i)
                        val urlList = image?.optJSONArray("urlList")
                        if (urlList != null && urlList.length() > 0) {
                            // Only the first URL of each image's urlList is kept. Entries with no
                            // urlList are skipped, so imageUrls can be shorter than images.
                            val imgUrl = urlList.optString(0, "")
                            imageUrls.add(imgUrl)
                        }
                    }
                }
            }
            42 -> {
                // 图集（可能包含动图/视频）
                val images = videoDetail.optJSONArray("images")
                if (images != null) {
                    for (i in 0 until images.length()) {
                        val image = images.optJSONObject(i)
                        // 检查是否有视频链接 - 优先处理视频
                        val imageVideo = image?.optJSONObject("video")
                        // In type 42 each entry goes to the video list or to the image list, never
                        // both. An entry with a video object but no usable src adds nothing.
                        if (imageVideo != null) {
                            // 视频模式
                            val imageVideoPlayAddr = imageVideo.optJSONArray("playAddr")
                            val playUrl = getBestVideoUrl(imageVideoPlayAddr)
                            if (playUrl.isNotBlank()) {
                                videoUrls.add(playUrl)
                                // Labels number the videos found so far, so the second playable
                                // entry is labelled "视频2" even if images come between them.
                                videoLinks.add(VideoLink(playUrl, "视频${videoUrls.size}", "video"))
                            }
                        } else {
                            // 普通图片模式
                            val urlList = image?.optJSONArray("urlList")
                            if (urlList != null && urlList.length() > 0) {
                                val imgUrl = urlList.optString(0, "")
                                imageUrls.add(imgUrl)
                            }
                        }
                    }
                }
            }
            else -> {
                // 其他类型处理为视频
                val video = videoDetail.optJSONObject("video")
                val playAddr = video?.optJSONArray("playAddr")
                val videoUrl = getBestVideoUrl(playAddr)
                if (videoUrl.isNotBlank()) {
                    videoUrls.add(videoUrl)
                    videoLinks.add(VideoLink(videoUrl, "视频", "video"))
                }
            }
        }

        // 设置第一个视频作为主URL
        val videoUrl = videoUrls.firstOrNull() ?: ""

        // success is true even when no video, image or audio was found.
        return ParseResult(
            success = true,
            videoUrl = videoUrl,
            title = title,
            cover = coverUrl,
            author = author,
            authorAvatar = authorAvatar,
            publishTime = pubTime,
            platform = "抖音",
            images = imageUrls,
            audioUrl = musicPlayUrl,
            videoLinks = videoLinks
        )
    }

    /**
     * 获取最佳质量的视频URL
     */
    private fun getBestVideoUrl(playAddr: JSONArray?): String {
        // An empty string tells callers there is no usable URL, and they check it with isNotBlank.
        if (playAddr == null || playAddr.length() == 0) return ""

        // 优先选择非v26的URL
        for (i in 0 until playAddr.length()) {
            val item = playAddr.optJSONObject(i)
            val src = item?.optString("src", "") ?: ""
            if (src.isNotBlank() && !src.startsWith("https://v26")) {
                if (src.startsWith("https://v26-web.")) {
                    return src.replace("https://v26-web.", "https://v26-weba.")
                }
                return src
            }
        }

        // 如果都没有，返回第一个，v26-web需要替换为v26-weba
        val firstItem = playAddr.optJSONObject(0)
        val firstSrc = firstItem?.optString("src", "") ?: ""
        return if (firstSrc.startsWith("https://v26-web.")) {
            firstSrc.replace("https://v26-web.", "https://v26-weba.")
        } else {
            firstSrc
        }
    }
}
