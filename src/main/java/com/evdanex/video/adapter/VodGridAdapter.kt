/*
 * Shows films as poster cards in a grid. The holder looks up its four views once when it is
 * created, and bind fills name, remarks, score and poster for each Vod, hiding remarks or score
 * when there is nothing to show. DiffCallback matches rows by id, so ListAdapter rebinds only
 * changed cards.
 */
package com.evdanex.video.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.model.Vod
import com.bumptech.glide.Glide

/**
 * 影片网格适配器（首页、分类、筛选、搜索、演员作品共用）
 */
class VodGridAdapter(
    private val onItemClick: (Vod) -> Unit
) : ListAdapter<Vod, VodGridAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vod_grid, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder, not on every bind; if an id were absent from
         * item_vod_grid, the null result would fail with a NullPointerException when the holder is
         * created.
         */
        private val ivPoster: ImageView = itemView.findViewById(R.id.iv_poster)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvRemarks: TextView = itemView.findViewById(R.id.tv_remarks)
        private val tvScore: TextView = itemView.findViewById(R.id.tv_score)

        fun bind(vod: Vod) {
            tvName.text = vod.name
            // Null remarks become an empty string and the view is hidden, so a recycled card never
            // keeps a previous film's remarks.
            tvRemarks.text = vod.remarks ?: ""
            tvRemarks.visibility = if (vod.remarks.isNullOrEmpty()) View.GONE else View.VISIBLE
            // 无评分（空或0）时不显示
            tvScore.text = if (vod.scoreFloat > 0f) vod.score else ""
            // Both text and visibility are reset on every bind, so a recycled card whose new film
            // has scoreFloat at or below zero shows no stale badge.
            tvScore.visibility = if (vod.scoreFloat > 0f) View.VISIBLE else View.GONE

            Glide.with(itemView.context)
                .load(vod.posterUrl)
                .placeholder(R.drawable.ic_video_placeholder)
                .centerCrop()
                .into(ivPoster)

            itemView.setOnClickListener { onItemClick(vod) }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<Vod>() {
        override fun areItemsTheSame(oldItem: Vod, newItem: Vod) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Vod, newItem: Vod) = oldItem == newItem
    }
}
