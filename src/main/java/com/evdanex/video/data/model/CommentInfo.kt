/*
 * A comment page: page number, page size, total count and entries.
 */
package com.evdanex.video.data.model

data class CommentInfo(
    val page: Int = 1,
    val limit: Int = 10,
    val total: Int = 0,
    val list: List<Comment> = emptyList()
)
