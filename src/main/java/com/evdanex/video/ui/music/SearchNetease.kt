/*
 * Runs a Netease search through the fragment's handler, logs the request and the result count, and
 * returns the format-filtered musics with the handler's total and more-pages flag.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.api.netease.search
import android.util.Log
import com.evdanex.video.music.model.MusicSearchResult

/**
 * 搜索网易音乐，过滤格式
 *
 * @param keyword 搜索关键词
 * @param page 页码
 * @return 搜索结果
 */
suspend fun MusicSearchFragment.searchNetease(keyword: String, page: Int): MusicSearchResult {
    val logTag = "MusicSearch"
    Log.d(logTag, "searchNetease: keyword=$keyword, page=$page")

    // The handler gets page + 1, while the Kuwo search passes page unchanged.
    val result = neteaseHandler.search(keyword, page + 1, pageSize)

    Log.d(logTag, "searchNetease: 返回${result.musics.size}条结果")
    val filteredMusics = filterByFormat(result.musics)
    return MusicSearchResult(filteredMusics, result.total, result.hasMore)
}
