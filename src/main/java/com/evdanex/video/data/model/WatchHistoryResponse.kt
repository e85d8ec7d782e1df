/*
 * Wraps a result code and message around optional history info, which stays null when absent.
 */
package com.evdanex.video.data.model

data class WatchHistoryResponse(
    val code: Int = 0,
    val msg: String = "",
    val info: WatchHistoryInfo? = null
)
