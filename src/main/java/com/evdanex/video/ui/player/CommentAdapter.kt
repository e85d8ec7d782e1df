/*
 * Shows comments in a RecyclerView, each row with avatar, name, time, decoded text, vote counts
 * and a nested block of replies. The owner passes in a whole new list through submitList, which
 * triggers a full rebind. onBindViewHolder hands each Comment to its ViewHolder, which fills the
 * views and sends button clicks back to the constructor callbacks. Replies are inflated as plain
 * child views into a LinearLayout rather than through a nested adapter, so they are rebuilt on
 * every bind.
 */
package com.evdanex.video.ui.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.model.Comment
import com.evdanex.video.data.model.SubComment
import com.evdanex.video.utils.EmojiUtils
import com.bumptech.glide.Glide

/**
 * The click handlers for top-level comments are required. The reply handlers default to doing
 * nothing, so reply buttons still appear but ignore taps unless the caller supplies handlers.
 */
class CommentAdapter(
    private val onUpClick: (Comment) -> Unit,
    private val onDownClick: (Comment) -> Unit,
    private val onReplyClick: (Comment) -> Unit,
    private val onReportClick: (Comment) -> Unit,
    private val onSubUpClick: (SubComment) -> Unit = {},
    private val onSubDownClick: (SubComment) -> Unit = {},
    private val onSubReportClick: (SubComment) -> Unit = {}
) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

    private var comments: List<Comment> = emptyList()

    // Redraws every row because no diffing is done. The list is kept by reference and read again
    // on each later bind.
    fun submitList(newList: List<Comment>) {
        comments = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_comment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(comments[position])
    }

    override fun getItemCount(): Int = comments.size

    // Declared inner so that its click listeners can reach the adapter's callbacks.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tv_username)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        private val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        private val btnUp: TextView = itemView.findViewById(R.id.btn_up)
        private val btnDown: TextView = itemView.findViewById(R.id.btn_down)
        private val btnReply: TextView = itemView.findViewById(R.id.btn_reply)
        private val btnReport: TextView = itemView.findViewById(R.id.btn_report)
        private val layoutSubComments: LinearLayout = itemView.findViewById(R.id.layout_sub_comments)
        private val subCommentsContainer: LinearLayout = itemView.findViewById(R.id.sub_comments_container)

        /**
         * Listeners are set again on every bind because holders are recycled. Each closure
         * captures the comment for this position and replaces the one from the previous bind.
         */
        fun bind(comment: Comment) {
            tvUsername.text = comment.userName
            tvTime.text = comment.getFormattedTime()
            tvContent.text = EmojiUtils.decodeFromUrl(comment.content)
            // For example, up = 3 shows as 支持(3). The labels are built here, not taken from string
            // resources.
            btnUp.text = "支持(${comment.up})"
            btnDown.text = "反对(${comment.down})"

            // 使用 Glide 加载头像
            Glide.with(itemView.context)
                .load(comment.userPortrait)
                .placeholder(R.drawable.ic_user)
                .circleCrop()
                .into(ivAvatar)

            // 点击事件
            btnUp.setOnClickListener { onUpClick(comment) }
            btnDown.setOnClickListener { onDownClick(comment) }
            btnReply.setOnClickListener { onReplyClick(comment) }
            btnReport.setOnClickListener { onReportClick(comment) }

            // 显示子评论
            setupSubComments(comment.subComments)
        }

        private fun setupSubComments(subComments: List<SubComment>) {
            // Hiding the block without clearing it leaves old reply views in the container. They
            // stay invisible, and the next non-empty bind clears them.
            if (subComments.isEmpty()) {
                layoutSubComments.visibility = View.GONE
                return
            }

            layoutSubComments.visibility = View.VISIBLE
            // A recycled holder still holds the previous comment's replies. Without this call,
            // they would pile up under the new comment.
            subCommentsContainer.removeAllViews()

            subComments.forEach { subComment ->
                val subView = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.item_sub_comment, subCommentsContainer, false)

                val tvSubUsername = subView.findViewById<TextView>(R.id.tv_sub_username)
                val tvSubContent = subView.findViewById<TextView>(R.id.tv_sub_content)
                val btnSubUp = subView.findViewById<TextView>(R.id.btn_sub_up)
                val btnSubDown = subView.findViewById<TextView>(R.id.btn_sub_down)
                val btnSubReport = subView.findViewById<TextView>(R.id.btn_sub_report)

                tvSubUsername.text = subComment.userName
                tvSubContent.text = EmojiUtils.decodeFromUrl(subComment.content)
                btnSubUp.text = "支持(${subComment.up})"
                btnSubDown.text = "反对(${subComment.down})"

                // 设置点击事件
                btnSubUp.setOnClickListener { onSubUpClick(subComment) }
                btnSubDown.setOnClickListener { onSubDownClick(subComment) }
                btnSubReport.setOnClickListener { onSubReportClick(subComment) }

                subCommentsContainer.addView(subView)
            }
        }
    }
}
