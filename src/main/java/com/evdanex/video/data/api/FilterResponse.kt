/*
 * Wraps a status code and message around optional filter information.
 */
package com.evdanex.video.data.api

data class FilterResponse(
    val code: Int = 0,
    val msg: String = "",
    val info: FilterInfo? = null
)
