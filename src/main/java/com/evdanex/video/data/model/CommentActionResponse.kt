package com.evdanex.video.data.model

/**
 * 评论、点赞、举报、历史等操作的结果：code 为 1 表示成功，msg 为服务器提示
 */
data class CommentActionResponse(
    val code: Int = 0,
    val msg: String = ""
)
