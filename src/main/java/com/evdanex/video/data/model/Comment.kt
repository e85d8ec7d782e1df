/*
 * Gson model for a comment and its replies, keeping the raw time and formatting it on request.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 评论模型，subComments 为其回复
 */
data class Comment(
    @SerializedName("comment_id") val commentId: Int = 0,
    @SerializedName("comment_pid") val pid: Int = 0,
    @SerializedName("comment_content") val content: String = "",
    @SerializedName("comment_time") val time: Long = 0,
    @SerializedName("comment_up") val up: Int = 0,
    @SerializedName("comment_down") val down: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("user_portrait") val userPortrait: String = "",
    @SerializedName("sub_comments") val subComments: List<SubComment> = emptyList()
) {
    fun getFormattedTime(): String {
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe; it uses the
        // device locale and time zone, and a time of 0 formats as the epoch start.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // comment_time is in seconds, as in SubComment.
        return sdf.format(Date(time * 1000))
    }
}
