/*
 * Fetches live TV data on the IO dispatcher and returns every result as a Result, so network and
 * parse errors never escape. API calls go through getText, body unwraps the envelope, and Gson
 * maps the body to models. getPlayUrl adds quality flags and credentials from
 * MiguTvSettingsManager. External and aggregated lists are fetched through each configured proxy,
 * parsed from M3U, probed, and then put back in list order and grouped. resolveLiveUrl and
 * probeUrlAlive use a separate client that does not follow redirects and has short timeouts.
 */
package com.evdanex.video.ui.migu.repository

import android.content.Context
import com.evdanex.video.ui.migu.model.MiguChannel
import com.evdanex.video.ui.migu.model.MiguExternalChannel
import com.evdanex.video.ui.migu.model.MiguExternalGroup
import com.evdanex.video.ui.migu.model.MiguLiveListItem
import com.evdanex.video.ui.migu.model.MiguPlayUrlResponse
import com.evdanex.video.ui.migu.settings.MiguTvSettingsManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Live TV data: the channel API (categories, channels, play URL at the quality chosen in
 * MiguTvSettingsManager) and the external / aggregated M3U lists, fetched through the GitHub proxy
 * servers of the settings, whose channels are probed so only live ones are kept.
 */
class MiguRepository(context: Context) {

    /**
     * The clients live in the companion, so every repository instance shares one lazily built
     * client and its connection pool.
     */
    companion object {
        private const val API_BASE = "https://live-api.migu.example"
        /** 外部频道列表 */
        private const val EXTERNAL_LIST_URL = "https://raw.githubusercontent.com/live-lists/iptv/main/external.m3u"
        /** 聚合源：多份列表合并 */
        private val AGGREGATED_LIST_URLS = listOf(
            "https://raw.githubusercontent.com/live-lists/iptv/main/aggregated-1.m3u",
            "https://raw.githubusercontent.com/live-lists/iptv/main/aggregated-2.m3u"
        )
        /**
         * Sets the permit count of the Semaphore handed to the probe pass in loadGroups.
         */
        private const val PROBE_CONCURRENCY = 16
        /**
         * Names passed to PinnedChannelComparator to order channels within each group.
         */
        private val PINNED_CHANNELS = listOf("CCTV1", "CCTV-1", "湖南卫视", "浙江卫视", "东方卫视", "江苏卫视", "北京卫视")

        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        /** The probe reads the first answer itself, redirects included. */
        private val probeClient: OkHttpClient by lazy {
            // newBuilder shares the first client's connection pool and dispatcher. Turning
            // redirects off lets resolveLiveUrl read the 3xx and its Location itself, and 5 second
            // timeouts make an unreachable stream fail quickly.
            client.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
        }
    }

    private val settings = MiguTvSettingsManager.getInstance(context)
    private val gson = Gson()

    /**
     * Blocking, so callers run it inside withContext(Dispatchers.IO). A non-2xx status throws with
     * the code, and use closes the response on every path.
     */
    private fun getText(url: String, headers: Map<String, String> = emptyMap()): String {
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}")
            return resp.body?.string() ?: throw RuntimeException("空响应")
        }
    }

    /** The body of a {code, message, body} answer; a code other than 200 throws its message. */
    private fun body(text: String): com.google.gson.JsonObject {
        // asJsonObject throws if the root is not an object. The code is compared as a string, so
        // both 200 and "200" pass. A missing code gives a message ending in "(null)".
        val root = JsonParser.parseString(text).asJsonObject
        val code = root.get("code")?.takeIf { !it.isJsonNull }?.asString
        if (code != "200") throw RuntimeException(root.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "请求失败($code)")
        return root.getAsJsonObject("body") ?: throw RuntimeException("空响应")
    }

    /** (名称, vomsID)，央视排在最前。 */
    suspend fun getCategories(): Result<List<Pair<String, String>>> = withContext(Dispatchers.IO) {
        // Rows with a blank name or vomsID are dropped first, so the later !! cannot fail.
        runCatching {
            val list = body(getText("$API_BASE/live/v2/categories")).get("liveList")
            // Gson returns null for a missing liveList, and that becomes an empty list instead of
            // an error.
            val items: List<MiguLiveListItem> = gson.fromJson(list, object : TypeToken<List<MiguLiveListItem>>() {}.type) ?: emptyList()
            items.filter { !it.name.isNullOrBlank() && !it.vomsID.isNullOrBlank() }
                .sortedWith(MiguLiveListItemComparator())
                .map { it.name!! to it.vomsID!! }
        }
    }

    suspend fun getChannelsByCategory(vomsID: String): Result<List<MiguChannel>> = withContext(Dispatchers.IO) {
        runCatching {
            val list = body(getText("$API_BASE/live/v2/tv-data/$vomsID")).get("dataList")
            val channels: List<MiguChannel> = gson.fromJson(list, object : TypeToken<List<MiguChannel>>() {}.type) ?: emptyList()
            // Channels without a PID are dropped, because getPlayUrl asks for the stream by that
            // id.
            channels.filter { !it.PID.isNullOrBlank() }
        }
    }

    /** 按设置的清晰度 / HDR / H.265 请求播放地址。 */
    suspend fun getPlayUrl(pid: String, name: String?): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // HttpUrl encodes each parameter, so a pid with reserved characters stays intact. The
            // flags come from the settings each time, so a change applies to the next call.
            val url = "$API_BASE/playurl/v1/play/playurlh5".toHttpUrl().newBuilder()
                .addQueryParameter("contId", pid)
                .addQueryParameter("rateType", settings.getRateType().toString())
                .addQueryParameter("xh265", settings.isEnableH265().toString())
                .addQueryParameter("xhdr", settings.isEnableHDR().toString())
                .build()
            // Credential headers are sent only when set. With none set, the request goes out
            // without them.
            val headers = buildMap {
                settings.getUserId().takeIf { it.isNotBlank() }?.let { put("userId", it) }
                settings.getUserToken().takeIf { it.isNotBlank() }?.let { put("userToken", it) }
            }
            val resp = gson.fromJson(getText(url.toString(), headers), MiguPlayUrlResponse::class.java)
            if (resp.code != "200") throw RuntimeException(resp.message ?: "获取播放地址失败")
            // urlInfo.url wins over playUrl, and a blank value counts as missing. If both are
            // missing, the error names the channel, or the pid when there is no name.
            val playUrl = resp.body?.urlInfo?.url?.takeIf { it.isNotBlank() } ?: resp.body?.playUrl?.takeIf { it.isNotBlank() }
            playUrl ?: throw RuntimeException("${name ?: pid} 暂无播放地址")
        }
    }

    /**
     * Same pipeline as the aggregated lists, with a single list.
     */
    suspend fun getExternalChannelGroups(onProgress: (Int) -> Unit = {}): Result<List<MiguExternalGroup>> =
        loadGroups(listOf(EXTERNAL_LIST_URL), onProgress)

    suspend fun getAggregatedChannelGroups(onProgress: (Int) -> Unit = {}): Result<List<MiguExternalGroup>> =
        loadGroups(AGGREGATED_LIST_URLS, onProgress)

    private suspend fun loadGroups(listUrls: List<String>, onProgress: (Int) -> Unit): Result<List<MiguExternalGroup>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A list that no source delivers is skipped. Only when every list fails does the
                // call fail. For example, if one aggregated list fails, the other is still used.
                val lists = listUrls.mapNotNull { fetchThroughProxies(it) }
                if (lists.isEmpty()) throw RuntimeException("频道列表获取失败")
                // Candidates from several lists are concatenated in list order.
                val candidates = lists.flatMap { parseM3u(it) }
                // Synchronized wrappers, so the list and the set handed to the probe pass can be
                // used from several threads.
                val validChannels = Collections.synchronizedList(mutableListOf<MiguExternalChannel>())
                // With no candidates the probe pass is skipped and the result is empty.
                if (candidates.isNotEmpty()) {
                    filterAvailableChannelsFinished(
                        candidates, Semaphore(PROBE_CONCURRENCY), AtomicInteger(0), onProgress,
                        candidates.size, Collections.synchronizedSet(mutableSetOf()), validChannels
                    )
                }
                // Progress ends at 100 even when nothing was probed.
                onProgress(100)
                // Probes finish in any order; the list's own order is restored before grouping.
                val order = candidates.withIndex().associate { (i, c) -> c to i }
                // Candidates missing from the order map sort last. groupBy keeps groups in
                // first-seen order before MiguGroupOrderComparator reorders them.
                validChannels.toList().sortedBy { order[it] ?: Int.MAX_VALUE }
                    .groupBy { it.group }
                    .map { (group, chs) -> MiguExternalGroup(group, chs.sortedWith(PinnedChannelComparator(PINNED_CHANNELS))) }
                    .sortedWith(MiguGroupOrderComparator())
            }
        }

    /** Each proxy in turn (`<proxy>/<url>`), then the list's own address. */
    private fun fetchThroughProxies(listUrl: String): String? {
        // Each proxy loses its trailing slash and gets "/" plus the list URL. The plain URL is
        // tried last. With no proxies set, only the plain URL is tried.
        val attempts = settings.getGithubProxyServerList().map { "${it.trimEnd('/')}/$listUrl" } + listUrl
        for (u in attempts) {
            // A failed fetch, or a body that does not start with #EXTM3U after leading whitespace,
            // moves on to the next attempt.
            val text = runCatching { getText(u) }.getOrNull()
            if (text != null && text.trimStart().startsWith("#EXTM3U")) return text
        }
        // Null tells loadGroups this list could not be fetched from any source.
        return null
    }

    /** #EXTINF:-1 tvg-id="…" tvg-logo="…" group-title="…",名称 followed by the stream URL. */
    internal fun parseM3u(text: String): List<MiguExternalChannel> {
        val out = mutableListOf<MiguExternalChannel>()
        var pending: String? = null
        // Reads only double-quoted values. A blank value becomes null, so the caller's defaults
        // apply.
        fun attr(line: String, key: String) = Regex("$key=\"([^\"]*)\"").find(line)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                line.startsWith("#EXTINF") -> pending = line
                // Other directives, including the #EXTM3U header, are ignored and leave pending
                // unchanged.
                line.startsWith("#") -> Unit
                pending != null -> {
                    // pending is a local var changed inside the lambda, so it cannot be smart-cast
                    // and is read with !!.
                    val info = pending!!
                    val name = info.substringAfterLast(",").trim()
                    // An entry with an empty title is dropped, but pending is still cleared, so
                    // its URL line is used up.
                    if (name.isNotEmpty()) {
                        out += MiguExternalChannel(
                            name = name,
                            url = line,
                            group = attr(info, "group-title") ?: "其他",
                            logo = attr(info, "tvg-logo"),
                            tvgId = attr(info, "tvg-id")
                        )
                    }
                    pending = null
                }
            }
        }
        return out
    }

    /** A redirecting live URL resolves to its target; anything else stays as given. */
    suspend fun resolveLiveUrl(url: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            probeClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val location = resp.header("Location")
                // Follows exactly one hop. A relative Location is resolved against the request
                // URL. A non-3xx response, or a Location that does not resolve, returns the
                // original url.
                if (resp.code in 300..399 && !location.isNullOrBlank()) resp.request.url.resolve(location)?.toString() ?: url else url
            }
        }
    }

    suspend fun probeUrlAlive(url: String): Boolean {
        // Request.Builder.url throws on a malformed URL. That case returns false without any
        // network call.
        val request = runCatching { Request.Builder().url(url).build() }.getOrNull() ?: return false
        // The coroutine stays suspended until ProbeResponseCallback resumes cont. If the coroutine
        // is cancelled first, CallCancelHandler is invoked with the call.
        return suspendCancellableCoroutine { cont ->
            val call = probeClient.newCall(request)
            cont.invokeOnCancellation(CallCancelHandler(call))
            call.enqueue(ProbeResponseCallback(cont))
        }
    }
}
