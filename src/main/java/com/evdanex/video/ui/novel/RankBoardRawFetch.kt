/*
 * Runs the request synchronously on the shared rank client and closes the response. It returns the
 * body text, or throws on a non-success status or a missing body.
 */
package com.evdanex.video.ui.novel

import okhttp3.Request

/** 排行榜单次请求，返回响应体文本 */
internal class RankBoardRawFetch(private val request: Request) {
    fun fetch(): String =
        NovelRepo.rankHttpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}")
            resp.body?.string() ?: throw RuntimeException("空响应")
        }
}
