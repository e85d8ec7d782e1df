package com.evdanex.video.data.model

/**
 * 留言/报错（gbook/report）的结果：code 为 1 表示提交成功
 */
data class GbookResponse(
    val code: Int = 0,
    val msg: String = ""
)
