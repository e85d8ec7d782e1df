/*
 * Posts a reply to an existing comment on the current vodId and reports the outcome with toasts.
 */
package com.evdanex.video.ui.player

import android.widget.Toast
import com.evdanex.video.data.model.Comment

/**
 * 提交回复
 */
internal suspend fun PlayerActivity.submitReply(content: String, comment: Comment) {
    try {
        val response = com.evdanex.video.data.api.RetrofitClient.apiService.submitComment(
            vodId,
            content,
            comment.commentId
        )
        // Code 1 counts as success; any other code shows the server's msg instead and skips
        // fetchComments.
        if (response.code == 1) {
            Toast.makeText(this, "回复成功", Toast.LENGTH_SHORT).show()
            fetchComments()
        } else {
            Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any exception thrown by the request ends here as a failure toast and is not rethrown.
        Toast.makeText(this, "回复失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
