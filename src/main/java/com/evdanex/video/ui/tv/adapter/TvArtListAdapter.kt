package com.evdanex.video.ui.tv.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.adapter.ArtDiffCallback
import com.evdanex.video.adapter.summary
import com.evdanex.video.data.model.Art
import com.evdanex.video.databinding.ItemTvArtListBinding
import com.bumptech.glide.Glide

/**
 * TV 资讯列表适配器
 */
class TvArtListAdapter(
    private val onItemClick: (Art) -> Unit
) : ListAdapter<Art, TvArtListAdapter.ViewHolder>(ArtDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemTvArtListBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemTvArtListBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            itemView.setOnFocusChangeListener { _, hasFocus ->
                val scale = if (hasFocus) 1.03f else 1.0f
                itemView.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
            }
        }

        fun bind(art: Art) {
            binding.tvArtTitle.text = art.name
            binding.tvArtSummary.text = art.summary()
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
                Glide.with(itemView.context).clear(binding.ivArtPic)
                binding.ivArtPic.setImageResource(R.drawable.ic_video_placeholder)
            }
            itemView.setOnClickListener { onItemClick(art) }
        }
    }
}
