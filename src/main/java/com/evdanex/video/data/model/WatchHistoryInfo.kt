/*
 * Groups history entries with page, limit and total counters, defaulting to page 1, limit 20 and
 * an empty list.
 */
package com.evdanex.video.data.model

data class WatchHistoryInfo(
    val page: Int = 1,
    val limit: Int = 20,
    val total: Int = 0,
    val list: List<WatchHistoryItem> = emptyList()
)
