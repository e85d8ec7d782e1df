/*
 * Gson-mapped reply under a comment, with a helper that renders its timestamp as local date and
 * time.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 子评论模型
 */
data class SubComment(
    @SerializedName("comment_id") val commentId: Int = 0,
    @SerializedName("comment_content") val content: String = "",
    @SerializedName("comment_time") val time: Long = 0,
    @SerializedName("comment_up") val up: Int = 0,
    @SerializedName("comment_down") val down: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("user_portrait") val userPortrait: String = ""
) {
    fun getFormattedTime(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // comment_time is treated as seconds, so it is scaled to milliseconds; for example, 1
        // becomes 1000 ms after the epoch.
        return sdf.format(Date(time * 1000))
    }
}
