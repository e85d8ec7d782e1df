/*
 * Shows CommentEntry rows with the comment text and, when there are replies, a block under a
 * replies heading with one bulleted line per reply. submit swaps in a new list and redraws all
 * rows.
 */
package com.evdanex.video.ui.novel

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.databinding.ItemYangshiCommentBinding

class CommentAdapter : RecyclerView.Adapter<CommentAdapter.VH>() {
    private val items = ArrayList<CommentEntry>()

    fun submit(list: List<CommentEntry>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemYangshiCommentBinding.inflate(
            android.view.LayoutInflater.from(parent.context), parent, false
        )
        return VH(b)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    class VH(private val commentBinding: ItemYangshiCommentBinding) : RecyclerView.ViewHolder(commentBinding.root) {
        fun bind(entry: CommentEntry) {
            commentBinding.tvComment.text = entry.text
            // Visibility is set in both branches because a reused holder may have shown replies
            // for an earlier comment. Two replies "a" and "b" render as the heading line, then "·
            // a" and "· b" on separate lines.
            if (entry.replies.isNotEmpty()) {
                commentBinding.tvReply.visibility = android.view.View.VISIBLE
                val reply = entry.replies.joinToString(separator = "\n") { "· $it" }
                commentBinding.tvReply.text = "回复：\n$reply"
            } else {
                commentBinding.tvReply.visibility = android.view.View.GONE
            }
        }
    }
}
