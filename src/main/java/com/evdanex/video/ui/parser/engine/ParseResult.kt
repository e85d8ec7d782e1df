/*
 * Carries the outcome of one parse: a success flag, media fields that default to empty, and an
 * error message that stays null unless set.
 */
package com.evdanex.video.ui.parser.engine

data class ParseResult(
    val success: Boolean,
    val videoUrl: String = "",
    val title: String = "",
    val cover: String = "",
    val author: String = "",
    val authorAvatar: String = "",
    val publishTime: String = "",
    val platform: String = "",
    val images: List<String> = emptyList(),
    val audioUrl: String = "",
    val videoLinks: List<VideoLink> = emptyList(),
    val errorMessage: String? = null
)
