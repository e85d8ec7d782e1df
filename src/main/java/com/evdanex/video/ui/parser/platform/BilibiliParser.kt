/*
 * Turns a Bilibili share link into a ParseResult. parse first expands short links and stores the
 * requested part number. It then takes the first URL pattern that matches and runs one fetch path:
 * bangumi episode, bangumi season, BV or av video, or a dynamic post. Bangumi and video paths pass
 * their play JSON to extractVideoInfo to get stream addresses, while image dynamics return
 * pictures with an empty video address. The part number travels from parse to fetchNormalVideo
 * through a ThreadLocal, so both must run on the same thread, and failures come back as
 * unsuccessful results rather than exceptions.
 */
package com.evdanex.video.ui.parser.platform

import android.util.Log
import com.evdanex.video.ui.parser.engine.HttpUtils
import com.evdanex.video.ui.parser.engine.ParseResult
import com.evdanex.video.ui.parser.engine.VideoLink
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state besides the per-thread part number; the headers and the quality table are
 * read-only.
 */
object BilibiliParser {
    private const val TAG = "Parser"
    /**
     * Desktop browser identity, sent with every request through commonHeaders.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36" +
            " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    /**
     * Referer and Origin both point at the site's own pages and go out on every page and API
     * request.
     */
    private const val REFERER = "https://www.bilibili.com/"
    private const val ORIGIN = "https://www.bilibili.com"

    // Part number (p) of the link being parsed on this thread, 1 when the link has none.
    private val requestedPage = ThreadLocal<Int>()

    /**
     * Header set passed to every HttpUtils call in this object, including the short-link redirect
     * lookup.
     */
    private val commonHeaders = mapOf(
        "User-Agent" to USER_AGENT,
        "Referer" to REFERER,
        "Origin" to ORIGIN,
        "Accept" to "application/json, text/plain, */*",
        "Accept-Language" to "zh-CN,zh;q=0.9"
    )

    /**
     * Gives a label to a DASH stream's numeric id in extractVideoInfo. Ids not listed fall back to
     * "清晰度" plus the number, so 999 becomes "清晰度999". Both 64 and 48 map to "720P".
     */
    private val qualityMap = mapOf(
        127 to "8K",
        126 to "杜比视界",
        125 to "HDR",
        120 to "4K",
        116 to "1080P60",
        112 to "1080P+",
        80 to "1080P",
        74 to "720P60",
        64 to "720P",
        48 to "720P",
        32 to "480P",
        16 to "360P"
    )

    /**
     * Entry point. It does not throw, because any exception from the redirect, the regex steps or
     * a fetch method is caught and turned into a failed ParseResult.
     */
    fun parse(url: String): ParseResult {
        Log.d(TAG, "[B站] 开始解析: $url")
        try {
            val actualUrl = when {
                // Only these short-link hosts are resolved. Any other string is matched exactly as
                // given.
                url.contains("b23.tv") || url.contains("bili.im") -> {
                    val redirected = HttpUtils.getRedirectUrl(url, commonHeaders)
                    Log.d(TAG, "[B站] 短链接重定向后: $redirected")
                    redirected
                }
                else -> url
            }
            // Stores the part number for fetchNormalVideo. "?p=3" gives 3, while a missing,
            // non-numeric or too-large value gives 1; for example, p=99999999999 overflows Int, so
            // toIntOrNull returns null. The value is set on every call, so a value left on this
            // thread by an earlier link is replaced.
            requestedPage.set(Regex("""[?&]p=(\d+)""").find(actualUrl)?.groupValues?.get(1)?.toIntOrNull() ?: 1)
            // Each pattern captures the numeric id or BV id that the matching fetch method needs.
            val epRegex = Regex("""/bangumi/play/ep(\d+)""")
            val ssRegex = Regex("""/bangumi/play/ss(\d+)""")
            val bvRegex = Regex("""/video/(BV[\w]+)""")
            val avRegex = Regex("""/video/av(\d+)""")
            val opusRegex = Regex("""/opus/(\d+)""")
            val dynRegex = Regex("""/dynamic/(\d+)""")
            val bilibiliTRegex = Regex("""t\.bilibili\.com/(\d+)""")

            // Branches are tested in order and the first match wins. An episode path is therefore
            // never handled as a season or video, even if the link also contains those paths.
            return when {
                epRegex.containsMatchIn(actualUrl) -> {
                    val epId = epRegex.find(actualUrl)?.groupValues?.get(1) ?: ""
                    Log.d(TAG, "[B站] 识别为番剧EP, epId=$epId")
                    fetchBangumiByEp(epId)
                }
                ssRegex.containsMatchIn(actualUrl) -> {
                    val ssId = ssRegex.find(actualUrl)?.groupValues?.get(1) ?: ""
                    Log.d(TAG, "[B站] 识别为番剧SS, ssId=$ssId")
                    fetchBangumiBySs(ssId)
                }
                bvRegex.containsMatchIn(actualUrl) -> {
                    val bvid = bvRegex.find(actualUrl)?.groupValues?.get(1) ?: ""
                    Log.d(TAG, "[B站] 识别为普通视频BV, bvid=$bvid")
                    fetchNormalVideo(bvid, "")
                }
                avRegex.containsMatchIn(actualUrl) -> {
                    val avid = avRegex.find(actualUrl)?.groupValues?.get(1) ?: ""
                    Log.d(TAG, "[B站] 识别为普通视频AV, avid=$avid")
                    fetchNormalVideo("", avid)
                }
                // Opus, dynamic and t-site links all carry a dynamic id and share one fetch path.
                opusRegex.containsMatchIn(actualUrl) -> {
                    val dynId = opusRegex.find(actualUrl)?.groupValues?.get(1) ?: ""
                    Log.d(TAG, "[B站] 识别为图文动态opus, dynId=$dynId")
                    fetchDynamicDetail(dynId)
                }
                dynRegex.containsMatchIn(actualUrl) -> {
                    val dynId = dynRegex.find(actualUrl)?.groupValues?.get(1) ?: ""
                    Log.d(TAG, "[B站] 识别为动态, dynId=$dynId")
                    fetchDynamicDetail(dynId)
                }
                bilibiliTRegex.containsMatchIn(actualUrl) -> {
                    val dynId = bilibiliTRegex.find(actualUrl)?.groupValues?.get(1) ?: ""
                    Log.d(TAG, "[B站] 识别为t站动态, dynId=$dynId")
                    fetchDynamicDetail(dynId)
                }
                else -> {
                    Log.e(TAG, "[B站] 无法识别的链接类型: $actualUrl")
                    ParseResult(success = false, errorMessage = "无法识别的B站链接类型")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "[B站] 解析异常", e)
            return ParseResult(success = false, errorMessage = "B站解析失败: ${e.message}")
        }
    }

    /**
     * Reads a dynamic's author and content from the dynamic detail API. It tries the article,
     * opus, draw and archive blocks in that order. Each later block is used only while no image
     * and no text have been found yet.
     */
    private fun fetchDynamicDetail(dynId: String): ParseResult {
        try {
            val url = "https://api.bilibili.com/x/polymer/web-dynamic/v1/detail?id=$dynId"
            Log.d(TAG, "[B站] 请求动态详情API: $url")
            // A body that is not JSON makes JSONObject throw, and the catch below turns that into
            // a failed result.
            val response = HttpUtils.get(url, commonHeaders)
            val json = JSONObject(response)
            // A missing code reads as -1, so a malformed reply fails here just like an error
            // reply.
            val code = json.optInt("code", -1)
            if (code != 0) {
                Log.e(TAG, "[B站] 动态API返回错误: code=${code}, msg=${json.optString("message")}")
                return ParseResult(success = false, errorMessage = "B站动态信息获取失败: ${json.optString("message")}")
            }
            // Missing objects become empty JSONObjects, so later lookups return defaults instead
            // of needing null checks.
            val item = json.optJSONObject("data")?.optJSONObject("item") ?: JSONObject()
            val modules = item.optJSONObject("modules") ?: JSONObject()
            val moduleAuthor = modules.optJSONObject("module_author") ?: JSONObject()
            val moduleDynamic = modules.optJSONObject("module_dynamic") ?: JSONObject()

            val author = moduleAuthor.optString("name", "")
            val avatar = moduleAuthor.optString("face", "")
            val pubTime = moduleAuthor.optString("pub_time", "")

            val images = mutableListOf<String>()
            var desc = ""

            val major = moduleDynamic.optJSONObject("major") ?: JSONObject()

            val article = major.optJSONObject("article")
            // An article supplies its title as the text and its covers as the images.
            if (article != null) {
                desc = article.optString("title", "")
                val covers = article.optJSONArray("covers")
                covers?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val cover = arr.optString(i, "")
                        if (cover.isNotBlank()) images.add(ensureHttps(cover))
                    }
                }
            }

            // Reached only when the article block was absent or gave neither a title nor a cover.
            if (images.isEmpty() && desc.isBlank()) {
                val opus = major.optJSONObject("opus")
                if (opus != null) {
                    desc = opus.optJSONObject("title")?.optString("text", "") ?: ""
                    val pics = opus.optJSONArray("pics")
                    pics?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val pic = arr.optJSONObject(i) ?: continue
                        // The image address is the first non-blank value among img_src, src, url
                        // and a nested pic.url.
                        val imgUrl = pic.optString("img_src", "").ifBlank { pic.optString("src", "") }.ifBlank { pic.optString("url", "") }.ifBlank { pic.optJSONObject("pic")?.optString("url", "") ?: "" }
                            if (imgUrl.isNotBlank()) images.add(ensureHttps(imgUrl))
                        }
                    }
                }
            }

            // Draw items carry their picture addresses under src or url.
            if (images.isEmpty() && desc.isBlank()) {
                val draw = major.optJSONObject("draw")
                if (draw != null) {
                    val drawItems = draw.optJSONArray("items")
                    drawItems?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val pic = arr.optJSONObject(i) ?: continue
                            val imgUrl = pic.optString("src", "").ifBlank { pic.optString("url", "") }
                            if (imgUrl.isNotBlank()) images.add(ensureHttps(imgUrl))
                        }
                    }
                }
            }

            // Nothing was found yet. A dynamic that wraps a video is parsed again as a normal
            // video by its bvid, using the part number stored by parse; otherwise the call fails.
            if (images.isEmpty() && desc.isBlank()) {
                val archive = major.optJSONObject("archive")
                val archiveBvid = archive?.optString("bvid", "") ?: ""
                if (archiveBvid.isNotBlank()) {
                    Log.d(TAG, "[B站] 动态为视频类型, bvid=$archiveBvid，回退视频解析")
                    return fetchNormalVideo(archiveBvid, "")
                }
                return ParseResult(success = false, errorMessage = "B站动态未找到图片或视频内容")
            }

            Log.d(TAG, "[B站] 动态图文解析成功, images=${images.size}")
            // Image posts succeed with an empty videoUrl. The first image also serves as the
            // cover, and a fixed label replaces a blank title.
            return ParseResult(
                success = true,
                videoUrl = "",
                title = desc.ifBlank { "B站动态" },
                cover = images.firstOrNull() ?: "",
                author = author,
                authorAvatar = avatar,
                publishTime = pubTime,
                platform = "哔哩哔哩",
                images = images,
                errorMessage = null
            )
        } catch (e: Exception) {
            Log.e(TAG, "[B站] 动态解析异常", e)
            return ParseResult(success = false, errorMessage = "B站动态解析失败: ${e.message}")
        }
    }

    private fun ensureHttps(url: String): String {
        return if (url.startsWith("//")) "https:$url" else url
    }

    /**
     * Tries the episode web page first. extractJsonBlock cuts three embedded JSON blocks out of
     * the HTML, and only when all three are found is the result built from them directly.
     */
    private fun fetchBangumiByEp(epId: String): ParseResult {
        try {
            val pageUrl = "https://www.bilibili.com/bangumi/play/ep$epId"
            val html = HttpUtils.get(pageUrl, commonHeaders)
            Log.d(TAG, "[B站] 番剧页面请求成功, html长度=${html.length}")

            val epInfoJson = extractJsonBlock(html, "\"epInfo\":")
            val mediaInfoJson = extractJsonBlock(html, "\"mediaInfo\":")
            val playurlJson = extractJsonBlock(html, "\"playurl\":")

            Log.d(TAG, "[B站] 页面提取 epInfo=${epInfoJson != null}, mediaInfo=${mediaInfoJson != null}, playurl=${playurlJson != null}")

            // If any block is missing, or parsing throws (for example on a block that is an array,
            // not an object), control falls through to the API path below.
            if (epInfoJson != null && mediaInfoJson != null && playurlJson != null) {
                return buildBangumiResult(
                    JSONObject(epInfoJson),
                    JSONObject(mediaInfoJson),
                    JSONObject(playurlJson),
                    epId
                )
            }
            Log.d(TAG, "[B站] 页面提取不完整, 尝试API")
        } catch (e: Exception) {
            Log.w(TAG, "[B站] fetchBangumiByEp 异常, 降级到API", e)
        }
        return fetchBangumiByApi(epId, "ep")
    }

    /**
     * Resolves a season to its first episode's id and then parses that episode, so a season link
     * yields episode one.
     */
    private fun fetchBangumiBySs(ssId: String): ParseResult {
        try {
            val url = "https://api.bilibili.com/pgc/view/web/season?season_id=$ssId"
            Log.d(TAG, "[B站] 请求番剧SS API: $url")
            val response = HttpUtils.get(url, commonHeaders)
            val json = JSONObject(response)
            val result = json.optJSONObject("result")

            // A reply without a result object ends here; no other path is tried.
            if (result == null) {
                Log.e(TAG, "[B站] 番剧SS信息获取失败")
                return ParseResult(success = false, errorMessage = "番剧SS信息获取失败")
            }

            val episodes = result.optJSONArray("episodes")
            if (episodes == null) {
                Log.e(TAG, "[B站] 番剧无剧集信息")
                return ParseResult(success = false, errorMessage = "番剧无剧集信息")
            }
            if (episodes.length() == 0) {
                Log.e(TAG, "[B站] 番剧剧集列表为空")
                return ParseResult(success = false, errorMessage = "番剧剧集列表为空")
            }

            // An absent id reads as 0, which the next check rejects.
            val firstEpId = episodes.getJSONObject(0).optLong("id", 0).toString()
            if (firstEpId == "0") {
                Log.e(TAG, "[B站] 无法获取首集EP号")
                return ParseResult(success = false, errorMessage = "无法获取首集EP号")
            }
            Log.d(TAG, "[B站] SS获取到首集EP: $firstEpId")
            return fetchBangumiByEp(firstEpId)
        } catch (e: Exception) {
            Log.e(TAG, "[B站] 番剧SS解析异常", e)
            return ParseResult(success = false, errorMessage = "番剧SS解析失败: ${e.message}")
        }
    }

    /**
     * Fetches play data and season data in two requests, then finds the episode whose id matches.
     * type chooses the query key of the season request only; the playurl request always sends the
     * id as ep_id.
     */
    private fun fetchBangumiByApi(id: String, type: String): ParseResult {
        try {
            val playUrl = "https://api.bilibili.com/pgc/player/web/playurl?ep_id=$id&qn=80&fnver=0&fnval=16&fourk=1"
            val seasonUrl = "https://api.bilibili.com/pgc/view/web/season?${type}_id=$id"
            Log.d(TAG, "[B站] 请求番剧API: playurl=$playUrl, season=$seasonUrl")

            val playResponse = HttpUtils.get(playUrl, commonHeaders)
            val seasonResponse = HttpUtils.get(seasonUrl, commonHeaders)

            val playJson = JSONObject(playResponse)
            val seasonJson = JSONObject(seasonResponse)
            val playurl = playJson.optJSONObject("result") ?: JSONObject()
            val seasonResult = seasonJson.optJSONObject("result") ?: JSONObject()

            // Ids are compared as decimal strings of the API's long value. If no episode matches,
            // an empty object is used, and buildBangumiResult then falls back to the season's
            // title and cover.
            val episodeInfo = seasonResult.optJSONArray("episodes")?.let { episodes ->
                var found: JSONObject? = null
                for (i in 0 until episodes.length()) {
                    val ep = episodes.getJSONObject(i)
                    val epId = ep.optLong("id", -1).toString()
                    if (epId == id) {
                        found = ep
                        break
                    }
                }
                found
            } ?: JSONObject()

            Log.d(TAG, "[B站] 番剧API响应解析成功")
            // buildBangumiResult decides success by whether it found a stream address.
            return buildBangumiResult(episodeInfo, seasonResult, playurl, id)
        } catch (e: Exception) {
            Log.e(TAG, "[B站] 番剧API解析异常", e)
            return ParseResult(success = false, errorMessage = "番剧API解析失败: ${e.message}")
        }
    }

    /**
     * Expects a bvid or an avid, and bvid wins when both are non-blank. The view API supplies the
     * metadata and the part's cid, and then up to four playurl requests are tried in order.
     */
    private fun fetchNormalVideo(bvid: String, avid: String): ParseResult {
        try {
            val viewUrl = if (bvid.isNotBlank()) {
                "https://api.bilibili.com/x/web-interface/view?bvid=$bvid"
            } else {
                "https://api.bilibili.com/x/web-interface/view?aid=$avid"
            }
            Log.d(TAG, "[B站] 请求视频信息: $viewUrl")

            val viewResponse = HttpUtils.get(viewUrl, commonHeaders)
            val viewJson = JSONObject(viewResponse)

            val viewCode = viewJson.optInt("code", -1)
            if (viewCode != 0) {
                Log.e(TAG, "[B站] view API 返回错误: code=$viewCode, msg=${viewJson.optString("message")}")
                return ParseResult(success = false, errorMessage = "B站视频信息获取失败: ${viewJson.optString("message")}")
            }

            val viewData = viewJson.optJSONObject("data") ?: JSONObject()
            // Part numbers start at 1, so p=2 reads pages[1]. If that entry is missing or its cid
            // is 0, the video's top-level cid is used instead; p=0 asks for index -1 and also
            // falls back.
            val page = requestedPage.get() ?: 1
            val cid = viewData.optJSONArray("pages")?.optJSONObject(page - 1)?.optLong("cid", 0)
                ?.takeIf { it != 0L } ?: viewData.optLong("cid", 0)
            // The playurl requests below always use bvid. For av links, the bvid from the view API
            // replaces the empty argument.
            val resolvedBvid = viewData.optString("bvid", bvid)
            val title = viewData.optString("title", "")
            val desc = viewData.optString("desc", "")
            val owner = viewData.optJSONObject("owner")
            val author = owner?.optString("name", "") ?: ""
            val avatar = owner?.optString("face", "") ?: ""
            val pubTs = viewData.optLong("pubdate", 0)
            // pubdate is in seconds. A value of 0 or a missing value leaves the time blank.
            val pubTime = if (pubTs > 0) formatTime(pubTs) else ""
            val cover = viewData.optString("pic", "")
            val duration = viewData.optLong("duration", 0)
            val stat = viewData.optJSONObject("stat")
            val view = stat?.optLong("view", 0)?.toString() ?: ""
            val like = stat?.optLong("like", 0)?.toString() ?: ""

            Log.d(TAG, "[B站] 视频信息: title=$title, cid=$cid, author=$author")

            // The first three requests step qn down from 80 to 64 to 32 with fnval=1, and the last
            // asks with fnval=16 for the variant labelled DASH. The labels appear only in logs and
            // diagnostics.
            val playApis = listOf(
                "FLV完整(80)" to "https://api.bilibili.com/x/player/playurl?bvid=$resolvedBvid&cid=$cid&qn=80&fnver=0&fnval=1&fourk=1",
                "FLV完整(64)" to "https://api.bilibili.com/x/player/playurl?bvid=$resolvedBvid&cid=$cid&qn=64&fnver=0&fnval=1",
                "FLV完整(32)" to "https://api.bilibili.com/x/player/playurl?bvid=$resolvedBvid&cid=$cid&qn=32&fnver=0&fnval=1",
                "DASH备选" to "https://api.bilibili.com/x/player/playurl?bvid=$resolvedBvid&cid=$cid&qn=80&fnver=0&fnval=16&fourk=1"
            )

            // Collects one short note per attempt, so a total failure reports what each request
            // returned.
            var diagnostics = ""
            var finalVideoUrl = ""
            var finalAudioUrl = ""
            var finalVideoLinks: List<VideoLink> = emptyList()

            // Each attempt has its own try. A network or JSON error on one request only adds a
            // note, and the loop moves on to the next request.
            for ((desc, url) in playApis) {
                Log.d(TAG, "[B站] 尝试 $desc: $url")
                try {
                    val resp = HttpUtils.get(url, commonHeaders)
                    val json = JSONObject(resp)
                    val code = json.optInt("code", -1)
                    val msg = json.optString("message", "")

                    // The durl and dash flags computed here only feed the log and the diagnostics.
                    if (code == 0) {
                        val data = json.optJSONObject("data") ?: JSONObject()
                        val quality = data.optJSONArray("accept_quality")
                        val hasDurl = data.optJSONArray("durl") != null
                        val hasDash = data.optJSONObject("dash") != null
                        diagnostics += "$desc: OK durl=$hasDurl dash=$hasDash; "
                        Log.d(TAG, "[B站] $desc 响应: code=$code, durl=$hasDurl, dash=$hasDash")

                        val (videoUrl, videoLinks, audioUrl) = extractVideoInfo(data)
                        // A reply with code 0 but no usable address does not stop the loop; only a
                        // non-blank video address does.
                        if (videoUrl.isNotBlank()) {
                            Log.d(TAG, "[B站] 使用 $desc 获取URL成功: ${videoUrl.take(100)}")
                            finalVideoUrl = videoUrl
                            finalAudioUrl = audioUrl
                            finalVideoLinks = videoLinks
                            break
                        }
                    } else {
                        diagnostics += "$desc: code=$code; "
                        Log.d(TAG, "[B站] $desc 返回: code=$code, msg=$msg")
                    }
                } catch (e: Exception) {
                    diagnostics += "$desc: ${e.javaClass.simpleName}; "
                    Log.e(TAG, "[B站] $desc 异常: ${e.javaClass.simpleName}")
                }
            }

            // Every attempt failed or gave no address. The error message carries the notes, for
            // example "B站获取失败[FLV完整(80): code=c; FLV完整(64): IOException; ...]".
            if (finalVideoUrl.isBlank()) {
                Log.e(TAG, "[B站] 所有方案均失败. 诊断: $diagnostics")
                return ParseResult(success = false, errorMessage = "B站获取失败[$diagnostics]")
            }

            Log.d(TAG, "[B站] 最终获取: videoUrl=${finalVideoUrl.take(120)}, links=${finalVideoLinks.size}")
            return ParseResult(
                success = true,
                videoUrl = finalVideoUrl,
                title = title,
                cover = cover,
                author = author,
                authorAvatar = avatar,
                publishTime = pubTime,
                platform = "哔哩哔哩",
                images = emptyList(),
                videoLinks = finalVideoLinks,
                audioUrl = finalAudioUrl
            )
        } catch (e: Exception) {
            Log.e(TAG, "[B站] 普通视频解析异常", e)
            return ParseResult(success = false, errorMessage = "普通视频解析失败: ${e.message}")
        }
    }

    /**
     * Combines episode, season and play JSON, taken either from the episode page or from the APIs.
     * Every field is read with a fallback, so empty objects still produce a result.
     */
    private fun buildBangumiResult(epInfo: JSONObject, mediaInfo: JSONObject, playurl: JSONObject, epId: String): ParseResult {
        // The title prefers the episode's long title, then its short title, then the season title.
        val title = epInfo.optString("long_title", "").ifBlank { epInfo.optString("title", "") }
            .ifBlank { mediaInfo.optString("title", "") }
        // The uploader name is read only when up_info is stored as JSON text starting with "{".
        // Any parse error gives an empty name.
        val author = try {
            val upStr = mediaInfo.optString("up_info", "")
            if (upStr.isNotBlank() && upStr.startsWith("{")) JSONObject(upStr).optString("uname", "") else ""
        } catch (e: Exception) { "" }
        // The avatar is read from up_info only when it is a JSON object, not a string.
        val avatar = mediaInfo.optJSONObject("up_info")?.optString("avatar", "") ?: ""
        val cover = epInfo.optString("cover", "").ifBlank { mediaInfo.optString("cover", "") }
        val pubTime = epInfo.optString("pub_time", "").ifBlank { epInfo.optString("publish_time", "") }
        val duration = (epInfo.optLong("duration", 0) / 1000)
        val stat = epInfo.optJSONObject("stat") ?: mediaInfo.optJSONObject("stat")
        val view = stat?.optLong("views", 0)?.toString() ?: ""
        val like = stat?.optLong("likes", 0)?.toString() ?: ""
        val desc = mediaInfo.optString("evaluate", "")
        val bvid = epInfo.optString("bvid", "")
        val cid = epInfo.optString("title", "")

        val (videoUrl, videoLinks, audioUrl) = extractVideoInfo(playurl)

        Log.d(TAG, "[B站] buildBangumiResult: title=$title, videoLinks=${videoLinks.size}")
        return ParseResult(
            success = videoUrl.isNotBlank(),
            errorMessage = if (videoUrl.isBlank()) "番剧播放地址获取失败" else null,
            videoUrl = videoUrl,
            title = title,
            cover = cover,
            author = author,
            authorAvatar = avatar,
            publishTime = pubTime,
            platform = "哔哩哔哩",
            images = emptyList(),
            videoLinks = videoLinks,
            audioUrl = audioUrl
        )
    }

    /**
     * Returns the main address, all links and the audio address from a play object. durl segments
     * are listed first, labelled 分段1, 分段2 and so on, followed by DASH video streams labelled
     * through qualityMap. The first non-blank address of either kind becomes the main address.
     */
    private fun extractVideoInfo(playurl: JSONObject): Triple<String, List<VideoLink>, String> {
        val videoLinks = mutableListOf<VideoLink>()
        val durl = playurl.optJSONArray("durl")
        var videoUrl = ""
        var audioUrl = ""

        if (durl != null && durl.length() > 0) {
            for (i in 0 until durl.length()) {
                val item = durl.optJSONObject(i) ?: continue
                // Falls back from url to backup_url read as a string, then to the first entry of
                // backup_url read as an array.
                val url = item.optString("url", "")
                    .ifBlank { item.optString("backup_url", "") }
                    .ifBlank { item.optJSONArray("backup_url")?.optString(0, "") ?: "" }
                if (url.isNotBlank()) {
                    val quality = "分段${i + 1}"
                    videoLinks.add(VideoLink(url, quality, "video"))
                    // Only the first usable segment becomes the main address; later segments are
                    // only added to the list.
                    if (videoUrl.isBlank()) videoUrl = url
                }
            }
        }

        val dash = playurl.optJSONObject("dash")
        if (dash != null) {
            val dashVideos = dash.optJSONArray("video")
            if (dashVideos != null && dashVideos.length() > 0) {
                for (i in 0 until dashVideos.length()) {
                    val item = dashVideos.optJSONObject(i) ?: continue
                    val qn = item.optInt("id", 0)
                    // Key spellings vary, so camelCase and snake_case names are tried before the
                    // backup fields.
                    val url = item.optString("baseUrl", "")
                        .ifBlank { item.optString("base_url", "") }
                        .ifBlank { item.optString("url", "") }
                        .ifBlank { item.optString("backupUrl", "") }
                        .ifBlank { item.optString("backup_url", "") }
                        .ifBlank { item.optJSONArray("backup_url")?.optString(0, "") ?: "" }
                    if (url.isNotBlank()) {
                        val quality = qualityMap[qn] ?: "清晰度$qn"
                        videoLinks.add(VideoLink(url, quality, "video"))
                        if (videoUrl.isBlank()) videoUrl = url
                    }
                }
            }

            // Only the first audio stream is used. With no DASH block, the audio address stays
            // empty.
            val dashAudios = dash.optJSONArray("audio")
            if (dashAudios != null && dashAudios.length() > 0) {
                val audio = dashAudios.optJSONObject(0)
                if (audio != null) {
                    audioUrl = audio.optString("baseUrl", "")
                        .ifBlank { audio.optString("base_url", "") }
                        .ifBlank { audio.optString("url", "") }
                }
            }
        }

        Log.d(TAG, "[B站] extractVideoInfo: durl=${durl != null && durl.length() > 0}, dash=${dash != null}, videoLinks=${videoLinks.size}")
        return Triple(videoUrl, videoLinks, audioUrl)
    }

    /**
     * Cuts the JSON value that follows the first occurrence of prefix out of raw HTML by matching
     * brackets. For `"epInfo": {"a":"}"}` it skips the space, opens on '{', ignores the '}' inside
     * the string and returns `{"a":"}"}`.
     */
    private fun extractJsonBlock(html: String, prefix: String): String? {
        val startIdx = html.indexOf(prefix)
        // Returns null when the prefix is absent, when only whitespace follows it, or when the
        // value is neither an object nor an array.
        if (startIdx == -1) return null

        var pos = startIdx + prefix.length
        while (pos < html.length && html[pos].isWhitespace()) pos++
        if (pos >= html.length) return null

        val openChar = html[pos]
        val closeChar = when (openChar) {
            '{' -> '}'
            '[' -> ']'
            else -> return null
        }

        // Scan to the matching bracket, skipping brackets inside string literals
        var depth = 0
        var inString = false
        var escape = false
        var endIdx = pos
        while (endIdx < html.length) {
            val c = html[endIdx]
            // A backslash marks the next character as escaped, so an escaped quote does not end
            // the string.
            if (escape) {
                escape = false
            } else if (c == '\\') {
                escape = true
            } else if (c == '"') {
                inString = !inString
            } else if (!inString) {
                // Only the opening bracket's type is counted. The other type is ignored, for
                // example a ']' inside an object.
                if (c == openChar) depth++
                else if (c == closeChar) {
                    depth--
                    if (depth == 0) {
                        // Steps past the closing bracket so that substring includes it.
                        endIdx++
                        break
                    }
                }
            }
            endIdx++
        }
        // The text ended before the brackets balanced, so the block is incomplete.
        if (depth != 0) return null

        return html.substring(pos, endIdx)
    }

    /**
     * Multiplies Unix seconds by 1000 to get milliseconds for Date, so 1700000000 becomes
     * Date(1700000000000). The result is formatted in the default time zone and locale, and a new
     * formatter is created on each call.
     */
    private fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp * 1000))
    }
}
