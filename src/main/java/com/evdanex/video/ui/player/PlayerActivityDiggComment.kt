/*
 * Sends a digg request of the given type for a comment, reloading comments on success and showing
 * a toast otherwise.
 */
package com.evdanex.video.ui.player

import android.widget.Toast
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.model.Comment

/**
 * 按type对评论执行点赞操作。
 * 成功后刷新评论列表，否则提示返回信息。
 */
internal suspend fun PlayerActivity.diggComment(comment: Comment, type: String) {
    try {
        val resp = RetrofitClient.apiService.diggComment(comment.commentId, type)
        // Only code 1 counts as success; any other code shows the server's message.
        if (resp.code == 1) {
            fetchComments()
        } else {
            Toast.makeText(this, resp.msg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(this, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
