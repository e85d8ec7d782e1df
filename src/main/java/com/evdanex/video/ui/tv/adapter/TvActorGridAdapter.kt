/*
 * Shows actors in a TV grid using ListAdapter with ActorDiffCallback, so submitted lists are
 * diffed rather than fully redrawn. Each cell loads the actor's picture through Glide, grows while
 * it has remote focus and passes the actor to onItemClick when clicked.
 */
package com.evdanex.video.ui.tv.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.adapter.ActorDiffCallback
import com.evdanex.video.data.model.Actor
import com.evdanex.video.databinding.ItemTvActorGridBinding
import com.bumptech.glide.Glide

/**
 * TV 演员网格适配器
 */
class TvActorGridAdapter(
    private val onItemClick: (Actor) -> Unit
) : ListAdapter<Actor, TvActorGridAdapter.ViewHolder>(ActorDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemTvActorGridBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemTvActorGridBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Set once per holder, not in bind, because focus animation does not depend on which
            // actor is shown; a focused cell scales to 108% over 150 ms and returns to 100% when
            // focus leaves.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                val scale = if (hasFocus) 1.08f else 1.0f
                itemView.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
            }
        }

        fun bind(actor: Actor) {
            binding.tvActorName.text = actor.name
            // The user icon is shown until the picture arrives, and it stays if the load fails.
            Glide.with(itemView.context)
                .load(actor.getFullPicUrl())
                .placeholder(R.drawable.ic_user)
                .centerCrop()
                .into(binding.ivActorPic)
            itemView.setOnClickListener { onItemClick(actor) }
        }
    }
}
