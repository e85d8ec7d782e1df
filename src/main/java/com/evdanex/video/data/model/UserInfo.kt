package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 用户信息数据类
 */
data class UserInfo(
    @SerializedName("user_id")
    val userId: Int = 0,
    
    @SerializedName("user_name")
    val userName: String = "",
    
    @SerializedName("user_nick_name")
    val userNickName: String? = null,
    
    @SerializedName("user_email")
    val userEmail: String? = null,
    
    @SerializedName("user_portrait")
    val userPortrait: String? = null,
    
    @SerializedName("group_name")
    val groupName: String? = null,
    
    @SerializedName("user_login_time")
    val userLoginTime: Long = 0
)
