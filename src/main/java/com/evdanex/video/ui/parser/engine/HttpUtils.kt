/*
 * Blocking HTTP helpers built on HttpURLConnection, plus helpers that pull JSON out of responses.
 * get and post send a request and return the whole body as text, decompressing it when the server
 * marks it gzip. getRedirectUrl follows Location headers by hand and returns the last URL reached.
 * safeJsonDecode, extractJsonFromHtml and extractJsonBlock turn response text into JSON, by
 * parsing it, by regex capture, or by bracket matching after a marker. Apart from the timeouts and
 * log tag, the object keeps no state. Because each call does network I/O on the calling thread, it
 * must not run on Android's main thread.
 */
package com.evdanex.video.ui.parser.engine

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * HTTP 工具类。
 */
object HttpUtils {
    /**
     * Both timeouts are in milliseconds, so 30 seconds each for connecting and for reading.
     */
    private const val CONNECT_TIMEOUT = 30000
    private const val READ_TIMEOUT = 30000
    private const val TAG = "VideoParser"

    /** HTTP GET 请求 */
    fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        followRedirects: Boolean = true
    ): String {
        Log.d(TAG, "HTTP GET: $url")
        val urlObj = URL(url)
        val conn = urlObj.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.instanceFollowRedirects = followRedirects
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate")

        // 调用方自定义请求头
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }

        // Reading responseCode sends the request, so every header has to be set before this line.
        Log.d(TAG, "HTTP GET response: ${conn.responseCode}, url=$url")

        // Only a gzip Content-Encoding is unwrapped; any other encoding is read as-is. For an
        // error status, conn.inputStream throws an IOException, which reaches the caller.
        val inputStream = if (conn.contentEncoding == "gzip") {
            GZIPInputStream(conn.inputStream)
        } else {
            conn.inputStream
        }
        // The body is read fully into memory and decoded as UTF-8; use closes the stream
        // afterwards.
        return inputStream.bufferedReader().use { it.readText() }
    }

    /** HTTP POST 请求 */
    fun post(url: String, body: String, headers: Map<String, String> = emptyMap()): String {
        Log.d(TAG, "HTTP POST: $url, body=$body")
        val urlObj = URL(url)
        val conn = urlObj.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate")

        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }

        // The body is written as UTF-8 and the output stream closed before the response is read.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

        Log.d(TAG, "HTTP POST response: ${conn.responseCode}, url=$url")
        val inputStream = if (conn.contentEncoding == "gzip") {
            GZIPInputStream(conn.inputStream)
        } else {
            conn.inputStream
        }
        return inputStream.bufferedReader().use { it.readText() }
    }

    /** 获取重定向后的最终 URL（手动跟随重定向，最多 10 次） */
    fun getRedirectUrl(url: String, headers: Map<String, String> = emptyMap()): String {
        var current = url
        Log.d(TAG, "getRedirectUrl start: $current")
        // At most ten requests are made; if the tenth still redirects, its Location target is
        // returned without being requested.
        for (i in 0..9) {
            val conn = URL(current).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            conn.instanceFollowRedirects = false
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            conn.connect()
            // The Location header is read before disconnect, and its absence alone ends the loop,
            // whatever the status code.
            val redirectUrl = conn.getHeaderField("Location")
            val code = conn.responseCode
            conn.disconnect()

            Log.d(TAG, "getRedirectUrl step: response=$code, location=$redirectUrl, current=$current")
            if (redirectUrl == null) {
                Log.d(TAG, "getRedirectUrl final: $current")
                return current
            }
            if (redirectUrl.startsWith("http://") || redirectUrl.startsWith("https://")) {
                current = redirectUrl
            } else if (redirectUrl.startsWith("//")) {
                current = "https:$redirectUrl"
            } else if (redirectUrl.startsWith("/")) {
                val base = URI(current)
                current = "${base.scheme}://${base.host}$redirectUrl"
            } else {
                current = current.substringBeforeLast('/') + "/" + redirectUrl
            }
        }
        Log.d(TAG, "getRedirectUrl final (max depth): $current")
        return current
    }

    /** 安全解析 JSON 字符串 */
    fun safeJsonDecode(json: String): JSONObject? {
        // Malformed JSON is logged and becomes null instead of an exception.
        return try {
            JSONObject(json)
        } catch (e: Exception) {
            Log.e(TAG, "safeJsonDecode failed", e)
            null
        }
    }

    /** 从 HTML 中提取 JSON */
    fun extractJsonFromHtml(html: String, pattern: Regex): String? {
        // The pattern needs at least one capture group; group 1 is returned, or null when nothing
        // matches.
        val result = pattern.find(html)?.groupValues?.get(1)
        Log.d(TAG, "extractJsonFromHtml: found=${result != null}")
        return result
    }

    /**
     * 从 HTML 中提取 marker 之后的 { } 或 [ ] JSON 块，处理嵌套和字符串转义。
     *
     * @param html 要搜索的 HTML 内容
     * @param marker JSON 块起始标记
     * @return 提取到的 JSON 字符串，未找到返回 null
     */
    fun extractJsonBlock(html: String, marker: String): String? {
        val markerIndex = html.indexOf(marker)
        if (markerIndex == -1) return null

        // 跳过标记后的空白字符和 '='
        var start = markerIndex + marker.length
        // For "state = {…}" with marker "state", start lands on the '{'.
        while (start < html.length && (html[start].isWhitespace() || html[start] == '=')) start++
        if (start >= html.length) return null

        val openChar = html[start]
        if (openChar != '{' && openChar != '[') return null

        // Curly and square brackets share one depth counter, and the block ends when it returns to
        // zero.
        var depth = 0
        var inString = false
        var escapeNext = false

        for (i in start until html.length) {
            val ch = html[i]

            if (escapeNext) {
                escapeNext = false
                continue
            }

            when {
                // A backslash makes the next character be skipped, so an escaped quote inside a
                // string does not end it.
                ch == '\\' -> escapeNext = true
                // Brackets inside quotes are ignored, so {"a":"}"} comes back whole.
                ch == '"' -> inString = !inString
                !inString && (ch == '{' || ch == '[') -> depth++
                !inString && (ch == '}' || ch == ']') -> {
                    depth--
                    if (depth == 0) {
                        return html.substring(start, i + 1)
                    }
                }
            }
        }
        // When the brackets never balance before the end of the text, null is returned.
        return null
    }
}
