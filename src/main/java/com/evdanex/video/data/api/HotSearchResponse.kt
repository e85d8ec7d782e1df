/*
 * Holds a status code, message and the hot search terms as strings.
 */
package com.evdanex.video.data.api

data class HotSearchResponse(
    val code: Int = 0,
    val msg: String = "",
    val data: List<String> = emptyList()
)
