/*
 * Reports one comment by its commentId through the shared Retrofit API service and shows the
 * outcome as a toast; run suspends, so callers must invoke it from a coroutine.
 */
package com.evdanex.video.ui.player

import android.widget.Toast
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.model.Comment

/** 举报评论 */
internal class ReportCommentAction(
    private val comment: Comment,
    private val activity: PlayerActivity
) {
    suspend fun run() {
        try {
            val res = RetrofitClient.getApiService().reportComment(comment.commentId)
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
