/*
 * Status code and message wrapping an optional comment page.
 */
package com.evdanex.video.data.model

data class CommentResponse(
    val code: Int = 0,
    val msg: String = "",
    val info: CommentInfo? = null
)
