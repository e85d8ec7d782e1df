package com.evdanex.video.data.model

/**
 * 留言/报错（gbook/report）的结果：code 为 1 表示提交成功；留言列表（gbook/get_list）的留言在 list 中
 */
data class GbookResponse(
    val code: Int = 0,
    val msg: String = "",
    val list: List<Gbook> = emptyList()
)
