/*
 * Chapter list adapter whose rows are numbered from 1 by position and whose callback receives the
 * tapped row's zero-based position. Locked chapters get a lock mark, grey title text and a visible
 * lock view. submit replaces the list and redraws every row.
 */
package com.evdanex.video.ui.novel

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.ItemYangshiChapterBinding

class ChapterAdapter(
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ChapterAdapter.VH>() {
    private val items = ArrayList<NovelChapter>()

    fun submit(list: List<NovelChapter>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemYangshiChapterBinding.inflate(
            android.view.LayoutInflater.from(parent.context), parent, false
        )
        return VH(b)
    }

    override fun getItemCount() = items.size
    /**
     * The position, not a chapter id, is passed on, so the callback's index refers to the order of
     * the list last submitted.
     */
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position], position, onClick)

    class VH(private val chapterBinding: ItemYangshiChapterBinding) : RecyclerView.ViewHolder(chapterBinding.root) {
        fun bind(ch: NovelChapter, index: Int, onClick: (Int) -> Unit) {
            chapterBinding.tvIndex.text = (index + 1).toString()
            // An untitled chapter at position 4 is labelled as chapter 5, matching the number in
            // tvIndex.
            val title = ch.title.ifBlank { "第 ${index + 1} 章" }
            chapterBinding.tvTitle.text = if (ch.locked) "🔒 $title" else title
            // Color and lock visibility are set in both cases because a holder can be reused
            // between locked and unlocked chapters.
            chapterBinding.tvTitle.setTextColor(
                chapterBinding.root.context.getColor(
                    if (ch.locked) android.R.color.darker_gray else R.color.text_primary
                )
            )
            chapterBinding.tvLock.visibility = if (ch.locked) android.view.View.VISIBLE else android.view.View.GONE
            // Locked chapters stay clickable, and the callback gets the index either way.
            chapterBinding.root.setOnClickListener { onClick(index) }
        }
    }
}
