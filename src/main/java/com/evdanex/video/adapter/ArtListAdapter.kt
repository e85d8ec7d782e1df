/*
 * Shows articles as a list. bind fills title, summary, time, hit count and cover for one Art. The
 * summary() extension chooses the summary text, which bind both displays and checks to hide the
 * view. ArtDiffCallback matches rows by id for ListAdapter updates.
 */
package com.evdanex.video.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.model.Art
import com.evdanex.video.databinding.ItemArtListBinding
import com.bumptech.glide.Glide

/**
 * 资讯列表适配器（筛选页的资讯分类）
 */
class ArtListAdapter(
    private val onItemClick: (Art) -> Unit
) : ListAdapter<Art, ArtListAdapter.ViewHolder>(ArtDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemArtListBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemArtListBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(art: Art) {
            binding.tvArtTitle.text = art.name
            // summary() takes the trimmed blurb when it has text; otherwise it strips tags from
            // content, collapses whitespace and keeps at most 120 characters, so "<p>Hi\n
            // there</p>" becomes "Hi there".
            binding.tvArtSummary.text = art.summary()
            // An Art with neither a non-blank blurb nor content gets an empty summary, and the
            // view is collapsed instead of leaving a blank gap.
            binding.tvArtSummary.visibility = if (art.summary().isEmpty()) View.GONE else View.VISIBLE
            binding.tvArtTime.text = art.formattedTime
            binding.tvArtHits.text = "${art.hits} 阅读"
            val picUrl = art.getFullPicUrl()
            if (picUrl.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(picUrl)
                    .placeholder(R.drawable.ic_video_placeholder)
                    .centerCrop()
                    .into(binding.ivArtPic)
            } else {
                // Clearing cancels any Glide request still pending for the item this recycled view
                // showed before, so that image cannot land on the current row; the placeholder is
                // then set by hand.
                Glide.with(itemView.context).clear(binding.ivArtPic)
                binding.ivArtPic.setImageResource(R.drawable.ic_video_placeholder)
            }
            itemView.setOnClickListener { onItemClick(art) }
        }
    }
}

/** 资讯的摘要：优先简介，否则取正文去掉标签后的文字 */
internal fun Art.summary(): String =
    blurb?.takeIf { it.isNotBlank() }?.trim()
        ?: content?.replace(Regex("<[^>]*>"), "")?.replace(Regex("\\s+"), " ")?.trim()?.take(120)
        ?: ""

/** 资讯列表的差异比较：同一 id 为同一篇资讯 */
class ArtDiffCallback : DiffUtil.ItemCallback<Art>() {
    override fun areItemsTheSame(oldItem: Art, newItem: Art) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Art, newItem: Art) = oldItem == newItem
}
