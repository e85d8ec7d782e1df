/*
 * Holds one playable link with its display label and type string.
 */
package com.evdanex.video.ui.parser.engine

data class VideoLink(
    val url: String,
    val label: String,
    val type: String
)
