/*
 * Keeps its own copy of the messages. submit replaces the whole list and redraws every row, and
 * each row shows the author's name and text joined by a full-width colon.
 */
package com.evdanex.video.ui.tools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.data.model.Gbook
import com.evdanex.video.databinding.ItemYangshiCommentBinding

/** The message board's messages, each with the administrator's reply below it when there is one. */
class GbookAdapter : RecyclerView.Adapter<GbookAdapter.VH>() {
    private val items = ArrayList<Gbook>()

    fun submit(list: List<Gbook>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemYangshiCommentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    class VH(private val b: ItemYangshiCommentBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(gbook: Gbook) {
            b.tvComment.text = "${gbook.name}：${gbook.content}"
            // A reply counts only when it is not empty. Its text is set either way, so a row
            // reused from another message is always overwritten.
            b.tvReply.visibility = if (gbook.reply.isNotEmpty()) View.VISIBLE else View.GONE
            b.tvReply.text = "管理员回复：${gbook.reply}"
        }
    }
}
