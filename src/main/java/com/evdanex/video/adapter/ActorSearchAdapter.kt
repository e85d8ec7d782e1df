/*
 * Lists actor search results. Each row shows the name, one info line built from sex, area and
 * summary, and the photo; it reuses ActorDiffCallback for list updates and calls onItemClick with
 * the tapped actor.
 */
package com.evdanex.video.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.model.Actor
import com.evdanex.video.databinding.ItemActorSearchBinding
import com.bumptech.glide.Glide

/**
 * 演员搜索结果适配器：头像、姓名、性别/地区与简介
 */
class ActorSearchAdapter(
    private val onItemClick: (Actor) -> Unit
) : ListAdapter<Actor, ActorSearchAdapter.ViewHolder>(ActorDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemActorSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemActorSearchBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The info line drops null or empty parts before joining, so an actor with only an area
         * shows just that area, and one with none shows an empty line.
         */
        fun bind(actor: Actor) {
            binding.tvActorName.text = actor.name
            // 例如 "女 · 中国大陆 · 简介…"，空的部分略去
            binding.tvActorInfo.text = listOf(actor.sex, actor.area, actor.getSummary())
                .filter { !it.isNullOrEmpty() }
                .joinToString(" · ")
            Glide.with(itemView.context)
                .load(actor.getFullPicUrl())
                .placeholder(R.drawable.ic_user)
                .centerCrop()
                .into(binding.ivActorPic)
            itemView.setOnClickListener { onItemClick(actor) }
        }
    }
}
