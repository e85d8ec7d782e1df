/*
 * Shows actors as a grid of cards. ListAdapter holds the current list and diffs each new list on a
 * background thread with ActorDiffCallback. onBindViewHolder passes the actor at a position to
 * ViewHolder.bind, which sets the name, loads the photo and routes taps to onItemClick.
 */
package com.evdanex.video.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.model.Actor
import com.evdanex.video.databinding.ItemActorGridBinding
import com.bumptech.glide.Glide

/**
 * 演员网格适配器（筛选页的演员分类）
 */
class ActorGridAdapter(
    private val onItemClick: (Actor) -> Unit
) : ListAdapter<Actor, ActorGridAdapter.ViewHolder>(ActorDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemActorGridBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemActorGridBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(actor: Actor) {
            binding.tvActorName.text = actor.name
            Glide.with(itemView.context)
                .load(actor.getFullPicUrl())
                .placeholder(R.drawable.ic_user)
                .centerCrop()
                .into(binding.ivActorPic)
            // The listener is set again on every bind, so a recycled holder reports the actor it
            // shows now, not the one it was first bound to.
            itemView.setOnClickListener { onItemClick(actor) }
        }
    }
}

/** 演员列表的差异比较：同一 id 为同一演员 */
class ActorDiffCallback : DiffUtil.ItemCallback<Actor>() {
    /**
     * A matching id marks the same row even if other fields changed; areContentsTheSame then uses
     * Actor equality to decide whether that row is rebound.
     */
    override fun areItemsTheSame(oldItem: Actor, newItem: Actor) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Actor, newItem: Actor) = oldItem == newItem
}
