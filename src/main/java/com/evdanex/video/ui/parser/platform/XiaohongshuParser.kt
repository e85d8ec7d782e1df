/*
 * Turns a Xiaohongshu share link into a ParseResult holding the note's video or image URLs, title,
 * author, avatar, publish time and cover. parse first looks for an item id and xsec_token in the
 * link, then in its redirect target, then in the body of that target page, and only then fetches
 * the note's web detail page. From that HTML it cuts out the object assigned to
 * window.__INITIAL_STATE__, finds the note by item id under note.noteDetailMap, and branches on
 * the note type: video notes yield at most one stream URL, and all other types walk imageList for
 * pictures and Live Photo clips. The private helpers handle the regex and substring extraction,
 * time formatting, http-to-https rewriting and og:image lookup, and the object keeps no state
 * beyond its log tag.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 小红书视频解析器
 * 从 window.__INITIAL_STATE__ 中提取 note 数据
 * 支持图文和视频内容
 */
object XiaohongshuParser {

    private const val TAG = "Parser"

    /**
     * Exceptions never escape: anything thrown inside is caught at the end and returned as
     * success=false with the message. A successful result needs an item id, the INITIAL_STATE
     * script, noteDetailMap and a note under that id, but xsecToken may still be null.
     */
    fun parse(url: String): ParseResult {
        Log.d(TAG, "[小红书] 开始解析: $url")

        try {
            // Both are var because each later stage fills only the value that is still null, so a
            // value found earlier is never overwritten.
            var itemId = extractItemId(url)
            var xsecToken = extractXsecToken(url)
            Log.d(TAG, "[小红书] 初始提取 itemId=$itemId, xsecToken=$xsecToken")

            // 获取重定向后的 URL 再提取
            if (itemId == null || xsecToken == null) {
                // If getRedirectUrl throws, finalUrl stays the original link, so the extraction
                // below simply runs on the same text again.
                var finalUrl = url
                try {
                    finalUrl = HttpUtils.getRedirectUrl(url, mapOf(
                        "User-Agent" to "Dalvik/2.1.0 (Linux; U; Android 14; V2417A Build/UP1A.231005.007) Resolution/1260*2800 Version/8.69.5 Build/8695125 Device/(vivo;V2417A) discover/8.69.5 NetType/WiFi"
                    ))
                } catch (e: Exception) {
                    Log.w(TAG, "[小红书] 获取重定向失败", e)
                }

                if (itemId == null) itemId = extractItemId(finalUrl)
                if (xsecToken == null) xsecToken = extractXsecToken(finalUrl)

                Log.d(TAG, "[小红书] 重定向后提取 itemId=$itemId, xsecToken=$xsecToken")

                // 仍然没有，尝试从响应体中提取
                if (itemId == null || xsecToken == null) {
                    // body starts empty, so a failed request fails the isNotBlank check and body
                    // parsing is skipped.
                    var body = ""
                    try {
                        body = HttpUtils.get(finalUrl, mapOf(
                            "User-Agent" to "Dalvik/2.1.0 (Linux; U; Android 14; V2417A Build/UP1A.231005.007) Resolution/1260*2800 Version/8.69.5 Build/8695125 Device/(vivo;V2417A) discover/8.69.5 NetType/WiFi"
                        ))
                    } catch (e: Exception) {
                        Log.w(TAG, "[小红书] 响应体请求失败", e)
                    }

                    if (body.isNotBlank()) {
                        // extractMiddleText takes the text between the first "item/" and the next
                        // "?", so "...item/abc123?xsec_token=..." gives "abc123". If no "?"
                        // follows, it returns null.
                        if (itemId == null) itemId = extractMiddleText(body, "item/", "?")
                        // The token is cut at the next "&" and URL-decoded; if decoding throws on
                        // a malformed escape, the raw text is kept.
                        if (xsecToken == null) xsecToken = extractMiddleText(body, "xsec_token=", "&")?.let { raw -> runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw) }

                        if (xsecToken == null) {
                            // HTML writes the & between query parameters as &amp;, so it is undone
                            // before the regex looks for xsec_token after ? or &.
                            val bodyDecoded = body.replace("&amp;", "&")
                            xsecToken = extractXsecToken(bodyDecoded)
                            // The item id is retried here with the same path pattern extractItemId
                            // uses, which also accepts /explore/ paths, and the token is searched
                            // on the unescaped body without URL decoding.
                            if (xsecToken == null) {
                                if (itemId == null) itemId = Regex("/(?:discovery/item|item|explore)/([^?/]+)").find(bodyDecoded)?.groupValues?.get(1)
                                xsecToken = Regex("[?&]xsec_token=([^&]+)").find(bodyDecoded)?.groupValues?.get(1)
                            }
                        }

                        Log.d(TAG, "[小红书] 响应体提取 itemId=$itemId, xsecToken=$xsecToken")
                    }
                }
            }

            // Without an item id neither the detail URL nor the noteDetailMap key can be built, so
            // parsing stops here. A missing token only leaves xsec_token empty.
            if (itemId == null) {
                Log.e(TAG, "[小红书] 无法提取 item_id")
                return ParseResult(success = false, errorMessage = "无法提取小红书 item_id")
            }

            // The token is URL-encoded here because the extraction steps decoded it; a null token
            // is sent as an empty value.
            val detailUrl = "https://www.xiaohongshu.com/discovery/item/$itemId?app_platform=android&ignoreEngage=true&app_version=8.69.5&share_from_user_hidden=true&xsec_source=app_share&type=video&xsec_token=${URLEncoder.encode(xsecToken ?: "", "UTF-8")}"

            // This request has no local catch, so a network failure here is reported through the
            // outer catch as a parse failure.
            val html = HttpUtils.get(detailUrl, mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/536.36 (KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36 Edg/132.0.0.0"
            ))
            Log.d(TAG, "[小红书] 请求详情页成功, html长度=${html.length}")

            // 从 HTML 中提取 __INITIAL_STATE__，失败时尝试宽松匹配
            val stateMatch = Regex("<script>window\\.__INITIAL_STATE__=(.*?)</script>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE)).find(html)
                ?: Regex("window\\.__INITIAL_STATE__\\s*=\\s*(\\{.*?\\});", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE)).find(html)

            // The first pattern needs the exact script tag and stops at the first </script>. The
            // looser fallback allows spaces around = and takes the text from the first { to the
            // first "};".
            if (stateMatch == null) {
                Log.e(TAG, "[小红书] 页面未找到 INITIAL_STATE")
                return ParseResult(success = false, errorMessage = "小红书页面未找到 INITIAL_STATE")
            }

            Log.d(TAG, "[小红书] 提取到 INITIAL_STATE")

            // The page assigns a JavaScript object, not strict JSON, so every occurrence of the
            // text undefined becomes null before JSONObject parses it. A parse error is thrown to
            // the outer catch.
            val cleanJson = stateMatch.groupValues[1].replace("undefined", "null")
            val initialState = JSONObject(cleanJson)

            val noteMap = initialState.optJSONObject("note")
                ?.optJSONObject("noteDetailMap")

            if (noteMap == null) {
                Log.e(TAG, "[小红书] noteDetailMap 为空")
                return ParseResult(success = false, errorMessage = "小红书 noteDetailMap 为空")
            }

            // The note is keyed by the same item id used in the detail URL, and optJSONObject
            // gives null for a missing key.
            val noteObj = noteMap.optJSONObject(itemId)
            val note = noteObj?.optJSONObject("note")

            if (note == null) {
                Log.e(TAG, "[小红书] note 为空")
                return ParseResult(success = false, errorMessage = "小红书 note 为空")
            }

            Log.d(TAG, "[小红书] 获取到 note 对象")

            val title = note.optString("title", "")

            val user = note.optJSONObject("user")
            val nickName = user?.optString("nickname", "") ?: ""
            val headImg = ensureHttps(user?.optString("avatar", "") ?: "")

            // time is read as milliseconds. Dividing by 1000 and multiplying back in formatTime
            // drops the sub-second part: 1700000000123 becomes 1700000000 and then
            // Date(1700000000000). A missing or zero time gives an empty publishTime.
            val timestamp = note.optLong("time", 0)
            val publishTime = if (timestamp > 0) formatTime(timestamp / 1000) else ""

            val noteType = note.optString("type", "")
            Log.d(TAG, "[小红书] note type=$noteType")

            val videoUrls = mutableListOf<String>()
            val imageUrls = mutableListOf<String>()
            // The og:image cover is the starting value. The video branch may replace it, and the
            // image branch uses it only when no image URL was collected.
            var cover = extractOgImage(html)

            // Only the exact string "video" takes the video branch; every other value, including
            // an empty type, goes to the image branch.
            when (noteType) {
                "video" -> {
                    val videoObj = note.optJSONObject("video")
                    val h264Array = videoObj?.optJSONObject("media")
                        ?.optJSONObject("stream")
                        ?.optJSONArray("h264")

                    // Within each h264 entry the fields are tried in the order masterUrl,
                    // backupUrl, url, streamUrl, stream_url. The loop breaks at the first entry
                    // that has any of them, so this collects at most one URL.
                    if (h264Array != null && h264Array.length() > 0) {
                        for (i in 0 until h264Array.length()) {
                            val stream = h264Array.optJSONObject(i) ?: continue
                            var videoUrl = stream.optString("masterUrl", "")
                            if (videoUrl.isBlank()) {
                                videoUrl = stream.optString("backupUrl", "")
                            }
                            if (videoUrl.isBlank()) {
                                videoUrl = stream.optString("url", "")
                            }
                            if (videoUrl.isBlank()) {
                                videoUrl = stream.optString("streamUrl", "")
                            }
                            if (videoUrl.isBlank()) {
                                videoUrl = stream.optString("stream_url", "")
                            }
                            if (videoUrl.isNotBlank()) {
                                videoUrls.add(ensureHttps(videoUrl))
                                break
                            }
                        }
                    }

                    // Only when no stream entry had a URL are plain URL fields on the video object
                    // tried, and after that the same kind of fields on the note itself.
                    if (videoUrls.isEmpty()) {
                        var videoUrl = videoObj?.optString("url", "") ?: ""
                        if (videoUrl.isBlank()) {
                            videoUrl = videoObj?.optString("videoUrl", "") ?: ""
                        }
                        if (videoUrl.isBlank()) {
                            videoUrl = videoObj?.optString("video_url", "") ?: ""
                        }
                        if (videoUrl.isNotBlank()) {
                            videoUrls.add(ensureHttps(videoUrl))
                        }
                    }

                    if (videoUrls.isEmpty()) {
                        var videoUrl = note.optString("videoUrl", "")
                        if (videoUrl.isBlank()) {
                            videoUrl = note.optString("video_url", "")
                        }
                        if (videoUrl.isBlank()) {
                            videoUrl = note.optString("url", "")
                        }
                        if (videoUrl.isNotBlank()) {
                            videoUrls.add(ensureHttps(videoUrl))
                        }
                    }

                    // lazy means the imageList scan runs only when every video cover field is
                    // blank. For each image, infoList index 1 is tried first when there are two or
                    // more entries, otherwise index 0. With 3 entries, index 1 is tried and then
                    // all entries in order, followed by urlDefault and url.
                    val fallbackCover = lazy {
                        note.optJSONArray("imageList")?.let { imageList ->
                            for (i in 0 until imageList.length()) {
                                val img = imageList.optJSONObject(i) ?: continue
                                val infoList = img.optJSONArray("infoList")
                                var imgUrl = ""
                                if (infoList != null && infoList.length() > 0) {
                                    imgUrl = infoList.optJSONObject(if (infoList.length() > 1) 1 else 0)?.optString("url", "") ?: ""
                                    if (imgUrl.isBlank()) {
                                        for (j in 0 until infoList.length()) {
                                            val info = infoList.optJSONObject(j) ?: continue
                                            imgUrl = info.optString("url", "")
                                            if (imgUrl.isNotBlank()) break
                                        }
                                    }
                                }
                                if (imgUrl.isBlank()) imgUrl = img.optString("urlDefault", "")
                                if (imgUrl.isBlank()) imgUrl = img.optString("url", "")
                                // The first image that yields any URL becomes the fallback cover;
                                // if none does, the lazy value is "".
                                if (imgUrl.isNotBlank()) return@lazy imgUrl
                            }
                        }
                        ""
                    }

                    // The cover is chosen in this order: video.cover, then
                    // video.image.firstFrameUrl, then video.firstFrameUrl, then the imageList
                    // fallback, then the og:image value. When the video object is missing, the
                    // og:image value stays.
                    noteType.let {
                        val imgObj = videoObj
                        if (imgObj != null) {
                            cover = imgObj.optString("cover", "").ifBlank {
                                imgObj.optJSONObject("image")?.optString("firstFrameUrl", "") ?: ""
                            }.ifBlank {
                                imgObj.optString("firstFrameUrl", "")
                            }.ifBlank {
                                fallbackCover.value
                            }.ifBlank { cover }
                        }
                    }

                    Log.d(TAG, "[小红书] 视频模式, videoUrls=$videoUrls")
                    // The video branch reports success even when no URL was found, so videoUrl can
                    // be empty. images is always empty here because this branch never fills
                    // imageUrls.
                    return ParseResult(
                        success = true,
                        videoUrl = videoUrls.firstOrNull() ?: "",
                        title = title,
                        cover = ensureHttps(cover),
                        author = nickName,
                        authorAvatar = headImg,
                        publishTime = publishTime,
                        platform = "小红书",
                        images = imageUrls,
                        errorMessage = null
                    )
                }
                else -> {
                    // Each imageList entry can add one Live Photo clip and one picture URL.
                    note.optJSONArray("imageList")?.let { imageList ->
                        for (i in 0 until imageList.length()) {
                            val img = imageList.optJSONObject(i) ?: continue

                            // 提取 Live Photo 视频链接
                            if (img.optBoolean("livePhoto", false)) {
                                // Only masterUrl is checked for Live Photo streams, and the loop
                                // breaks after the first one, so each live image adds at most one
                                // video URL.
                                val liveH264 = img.optJSONObject("stream")?.optJSONArray("h264")
                                if (liveH264 != null && liveH264.length() > 0) {
                                    for (j in 0 until liveH264.length()) {
                                        val stream = liveH264.optJSONObject(j) ?: continue
                                        val streamUrl = stream.optString("masterUrl", "")
                                        if (streamUrl.isNotBlank()) {
                                            videoUrls.add(ensureHttps(streamUrl))
                                            break
                                        }
                                    }
                                }
                            }

                            // 提取图片链接，优先使用 infoList
                            val infoList = img.optJSONArray("infoList")
                            // The index-1 preference and full scan here match the cover fallback
                            // above.
                            if (infoList != null && infoList.length() > 0) {
                                var imgUrl = infoList.optJSONObject(if (infoList.length() > 1) 1 else 0)?.optString("url", "") ?: ""
                                if (imgUrl.isBlank()) {
                                    for (j in 0 until infoList.length()) {
                                        val info = infoList.optJSONObject(j) ?: continue
                                        imgUrl = info.optString("url", "")
                                        if (imgUrl.isNotBlank()) break
                                    }
                                }
                                if (imgUrl.isNotBlank()) {
                                    imageUrls.add(ensureHttps(imgUrl))
                                }
                            }

                            // Fallback：如果没有 infoList，从字段中提取
                            if (imageUrls.isEmpty() || img.optJSONArray("infoList") == null) {
                                // The fallback fields run when this image has no infoList, or when
                                // nothing has been collected across all images so far. Once any
                                // image has added a URL, a later image whose infoList yields
                                // nothing gets no fallback.
                                var imgUrl = img.optString("urlDefault", "")
                                if (imgUrl.isBlank()) imgUrl = img.optString("urlPre", "")
                                if (imgUrl.isBlank()) imgUrl = img.optString("url", "")
                                if (imgUrl.isBlank()) imgUrl = img.optString("original", "")
                                if (imgUrl.isNotBlank()) {
                                    imageUrls.add(ensureHttps(imgUrl))
                                }
                            }
                        }
                    }

                    // contentType is only logged; a mixed note still returns its first Live Photo
                    // clip as videoUrl together with all the images.
                    val contentType = when {
                        videoUrls.isNotEmpty() && imageUrls.isNotEmpty() -> "混合"
                        videoUrls.isNotEmpty() -> "视频"
                        imageUrls.isNotEmpty() -> "图片"
                        else -> "未知"
                    }
                    Log.d(TAG, "[小红书] 图文模式, contentType=$contentType, imageCount=${imageUrls.size}, videoCount=${videoUrls.size}")

                    // The first picture is used as the cover, with the og:image value only when no
                    // picture was collected.
                    return ParseResult(
                        success = true,
                        videoUrl = videoUrls.firstOrNull() ?: "",
                        title = title,
                        cover = ensureHttps(imageUrls.firstOrNull() ?: cover),
                        author = nickName,
                        authorAvatar = headImg,
                        publishTime = publishTime,
                        platform = "小红书",
                        images = imageUrls,
                        errorMessage = null
                    )
                }
            }
        } catch (e: Exception) {
            // The message embeds e.message, which appears as the text "null" when the exception
            // has none.
            Log.e(TAG, "[小红书] 解析异常", e)
            return ParseResult(success = false, errorMessage = "小红书解析失败: ${e.message}")
        }
    }

    /** 从 URL 中提取 item_id */
    private fun extractItemId(url: String): String? {
        // The captured id stops at "?" or "/", so "/explore/abc?x=1" gives "abc".
        val match = Regex("/(?:discovery/item|item|explore)/([^?/]+)").find(url)
        return match?.groupValues?.get(1)
    }

    /** 从 URL 中提取 xsec_token */
    private fun extractXsecToken(url: String): String? {
        // The token runs to the next "&" or to the end of the string. URLDecoder also turns "+"
        // into a space and %XX escapes into characters.
        val match = Regex("[?&]xsec_token=([^&]+)").find(url)
        val token = match?.groupValues?.get(1)
        return if (token != null) {
            try {
                URLDecoder.decode(token, "UTF-8")
            } catch (e: Exception) {
                token
            }
        } else null
    }

    /** 提取中间文本 */
    private fun extractMiddleText(text: String, startStr: String, endStr: String): String? {
        // Only the first occurrence of startStr counts. An empty endStr takes the text to the end,
        // and null is returned when either marker is missing.
        val start = text.indexOf(startStr)
        if (start == -1) return null
        val startIdx = start + startStr.length
        val end = if (endStr.isEmpty()) text.length else text.indexOf(endStr, startIdx)
        if (end == -1) return null
        return text.substring(startIdx, end)
    }

    /** 格式化时间戳 */
    private fun formatTime(timestamp: Long): String {
        // A new formatter is made on each call. It uses the device's default time zone and locale,
        // so the same timestamp can print differently on different devices.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp * 1000))
    }

    /** HTTP URL 转 HTTPS */
    private fun ensureHttps(url: String): String {
        return if (url.startsWith("http://")) {
            url.replaceFirst("http://", "https://")
        } else url
    }

    /** 从 og:image meta 标签提取封面图 */
    private fun extractOgImage(html: String): String {
        // The two patterns cover both attribute orders, match property or name, and allow
        // og:image:secure_url. The first pattern is tried on the whole page before the second, and
        // the captured URL stops at the first quote of either kind.
        if (html.isBlank()) return ""
        // 匹配 <meta property="og:image" content="..." /> 或 <meta content="..." property="og:image" />
        val regexes = listOf(
            Regex("""<meta\b[^>]*(?:property|name)\s*=\s*["']og:image(?::secure_url)?["'][^>]*\bcontent\s*=\s*["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE),
            Regex("""<meta\b[^>]*\bcontent\s*=\s*["']([^"']+)["'][^>]*(?:property|name)\s*=\s*["']og:image(?::secure_url)?["'][^>]*>""", RegexOption.IGNORE_CASE)
        )
        for (re in regexes) {
            val match = re.find(html)
            if (match != null) {
                // The content attribute is HTML-escaped, so &amp; is turned back into & to give a
                // usable URL.
                return match.groupValues[1].trim().replace("&amp;", "&")
            }
        }
        return ""
    }
}
