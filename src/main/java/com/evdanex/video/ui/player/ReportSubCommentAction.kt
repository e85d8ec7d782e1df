/*
 * Reports a sub-comment through the same reportComment endpoint used for top-level comments,
 * passing the sub-comment's commentId, and shows the outcome as a toast from a suspending run.
 */
package com.evdanex.video.ui.player

import android.widget.Toast
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.model.SubComment

/** 举报子评论 */
internal class ReportSubCommentAction(
    private val subComment: SubComment,
    private val activity: PlayerActivity
) {
    suspend fun run() {
        try {
            val res = RetrofitClient.getApiService().reportComment(subComment.commentId)
            // Only code 1 counts as success; any other code shows the server's msg text.
            if (res.code == 1) {
                Toast.makeText(activity, "举报成功", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, res.msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Exceptions thrown by the request become a failure toast carrying their message
            // instead of propagating.
            Toast.makeText(activity, "举报失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
