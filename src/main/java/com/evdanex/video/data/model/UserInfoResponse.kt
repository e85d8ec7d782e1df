package com.evdanex.video.data.model

/**
 * 用户信息响应数据类
 */
data class UserInfoResponse(
    val code: Int = 0,
    val msg: String = "",
    val info: UserInfo? = null
)
