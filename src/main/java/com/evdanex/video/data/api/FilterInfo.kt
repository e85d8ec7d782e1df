/*
 * Carries a filter list's count together with the option strings.
 */
package com.evdanex.video.data.api

data class FilterInfo(
    val total: Int = 0,
    val rows: List<String> = emptyList()
)
