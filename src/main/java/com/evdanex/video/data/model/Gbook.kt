package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 留言板的一条留言（gbook/get_list），reply 为管理员回复，未回复时为空
 */
data class Gbook(
    @SerializedName("gbook_name") val name: String = "",
    @SerializedName("gbook_content") val content: String = "",
    @SerializedName("gbook_reply") val reply: String = ""
)
