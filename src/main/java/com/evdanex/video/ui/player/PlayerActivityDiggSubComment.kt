/*
 * Sends a digg for a sub-comment through the same endpoint as top-level comments, keyed by the
 * sub-comment's commentId.
 */
package com.evdanex.video.ui.player

import android.widget.Toast
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.model.SubComment

/**
 * 按type对子评论执行点赞操作。
 * 成功后刷新评论列表，否则提示返回信息。
 */
internal suspend fun PlayerActivity.diggSubComment(subComment: SubComment, type: String) {
    try {
        val resp = RetrofitClient.apiService.diggComment(subComment.commentId, type)
        if (resp.code == 1) {
            fetchComments()
        } else {
            Toast.makeText(this, resp.msg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Request exceptions, such as network errors, are caught and shown here rather than
        // propagated.
        Toast.makeText(this, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
