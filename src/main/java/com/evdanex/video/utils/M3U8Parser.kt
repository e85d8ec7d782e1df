/*
 * Downloads an M3U8 playlist over HTTP/1.1 and turns its lines into absolute segment URLs plus
 * duration, key and discontinuity info. parse fetches the text and hands it to parseContent.
 * parseContent walks the lines once, keeping each #EXTINF duration pending until the next URI line
 * claims it. Relative URIs are resolved against the prefix from extractBasePrefix. For a master
 * playlist, the first #EXT-X-STREAM-INF entry is followed by calling parse again on that variant.
 */
package com.evdanex.video.utils

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * M3U8 解析器
 * 解析 M3U8 播放列表，提取 TS 分片 URL
 */
class M3U8Parser {

    data class M3U8Info(
        val tsUrls: List<String>,
        val duration: Double = 0.0,
        val isEncrypted: Boolean = false,
        val keyUrl: String? = null,
        val hasDiscontinuity: Boolean = false,
        val targetDuration: Double = 0.0,
        val segmentDurations: List<Double> = emptyList()
    )

    /**
     * The client is limited to HTTP/1.1 with 30-second connect and read timeouts, and it is shared
     * by every download this parser makes.
     */
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 解析 M3U8 URL
     * @param m3u8Url M3U8 播放列表地址
     * @return M3U8Info 包含 TS 分片列表和元信息
     */
    suspend fun parse(m3u8Url: String): M3U8Info {
        val content = downloadM3U8Content(m3u8Url)
        return parseContent(content, m3u8Url)
    }

    /**
     * 下载 M3U8 文件内容
     */
    private fun downloadM3U8Content(url: String): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "EvdaNex-App/1.0")
            .build()

        // execute() runs synchronously on the calling thread, and any non-2xx response raises an
        // IOException.
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            throw IOException("Failed to download M3U8: ${response.code}")
        }

        return response.body?.string() ?: throw IOException("Empty M3U8 content")
    }

    /**
     * 解析 M3U8 内容
     */
    suspend fun parseContent(content: String, baseUrl: String): M3U8Info {
        val lines = content.lines()
        val tsUrls = mutableListOf<String>()
        val durations = mutableListOf<Double>()
        var isEncrypted = false
        var keyUrl: String? = null
        var hasDiscontinuity = false
        var targetDuration = 0.0

        // The prefix is computed once from the playlist URL, so every relative segment, key and
        // variant resolves against the playlist's own directory.
        val basePrefix = extractBasePrefix(baseUrl)
        // Holds the latest #EXTINF value until the next URI line claims it, then resets, so a
        // segment without #EXTINF gets 0.0.
        var pendingDuration = 0.0
        var summedDuration = 0.0

        for (i in lines.indices) {
            val line = lines[i].trim()

            // Parse EXTINF duration
            if (line.startsWith("#EXTINF:")) {
                // For "#EXTINF:9.009,title" this keeps "9.009", and cutting at a space also drops
                // any attributes placed after the number.
                val durationStr = line.substringAfter("#EXTINF:")
                    .substringBefore(",")
                    .substringBefore(" ")
                    .trim()
                pendingDuration = parseDuration(durationStr)
                if (pendingDuration > 0) {
                    summedDuration += pendingDuration
                }
            }
            // Parse target duration
            else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDuration = parseDuration(line.substringAfter("#EXT-X-TARGETDURATION:").trim())
            }
            // Check for discontinuity
            else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                hasDiscontinuity = true
            }
            // Check for encryption
            else if (line.startsWith("#EXT-X-KEY:")) {
                // Once any key tag names a method other than NONE, the flag stays true. keyUrl, by
                // contrast, is overwritten by each key tag and becomes null when a tag has no URI.
                if (!line.contains("METHOD=NONE")) {
                    isEncrypted = true
                }
                val keyMatch = Regex("URI=\"([^\"]+)\"").find(line)
                keyUrl = keyMatch?.groupValues?.get(1)?.let { resolveUrl(it, basePrefix) }
            }
            // Parse sub-playlist (for master playlists)
            else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // Next line is the sub-playlist URL
                if (i + 1 < lines.size) {
                    // Only the first variant is followed, and its result replaces everything
                    // gathered so far from this master playlist.
                    val subUrl = lines[i + 1].trim()
                    val resolvedUrl = resolveUrl(subUrl, basePrefix)
                    // Recursively parse sub-playlist
                    return parse(resolvedUrl)
                }
            }
            // Skip other tags
            else if (!line.startsWith("#EXT-X-BYTERANGE:") && !line.startsWith("#") && line.isNotBlank()) {
                // TS file URL
                val tsUrl = resolveUrl(line, basePrefix)
                tsUrls.add(tsUrl)
                durations.add(pendingDuration)
                pendingDuration = 0.0
            }
        }

        // Fall back to the target duration when no segment durations were found
        val totalDuration = if (summedDuration <= 0 && targetDuration > 0) {
            // For example, no usable #EXTINF, a target of 10 and 6 segments gives 60 seconds.
            targetDuration * tsUrls.size
        } else {
            summedDuration
        }

        return M3U8Info(
            tsUrls = tsUrls,
            duration = totalDuration,
            isEncrypted = isEncrypted,
            keyUrl = keyUrl,
            hasDiscontinuity = hasDiscontinuity,
            targetDuration = targetDuration,
            segmentDurations = durations
        )
    }

    /**
     * 解析时长字符串，支持多种格式
     * 如 "10.0", "10", "10.00", "10.0.000" 等
     */
    private fun parseDuration(durationStr: String): Double {
        return try {
            // 移除非数字和点号的字符
            val cleaned = durationStr.trim().replace(Regex("[^0-9.]"), "")

            // 处理可能的多个点号的情况
            val dotIndex = cleaned.indexOf('.')
            // "10.0.000" becomes intPart "10" and fracPart "0000", so the result is 10.0. Text
            // with no digits cleans to an empty string and yields 0.0.
            val parsed = if (dotIndex >= 0) {
                // 只取第一个点号后的部分，忽略后续的点号
                val intPart = cleaned.substring(0, dotIndex)
                val fracPart = cleaned.substring(dotIndex + 1).replace(".", "")
                "$intPart.$fracPart"
            } else {
                cleaned
            }

            parsed.toDoubleOrNull() ?: 0.0
        } catch (e: Exception) {
            0.0
        }
    }

    /**
     * 解析 URL（处理相对路径）
     */
    private fun resolveUrl(url: String, baseUrl: String): String {
        // Absolute URLs pass through unchanged. A root path like /seg/1.ts keeps only the scheme
        // and host of the base, and anything else is appended to the base prefix.
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else if (url.startsWith("/")) {
            val protocol = baseUrl.substringBefore("://")
            val host = baseUrl.substringAfter("://").substringBefore("/")
            "$protocol://$host$url"
        } else {
            "$baseUrl$url"
        }
    }

    /**
     * 提取基础 URL 前缀
     */
    fun extractBasePrefix(m3u8Url: String): String {
        // Keeps everything through the last slash, so "…/live/index.m3u8" gives "…/live/".
        return m3u8Url.substringBeforeLast("/") + "/"
    }
}
