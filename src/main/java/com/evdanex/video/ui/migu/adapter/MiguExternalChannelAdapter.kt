/*
 * Binds entries from the external and aggregated lists into the same row layout as the API channel
 * list, with the group name in the programme slot. The list arrives through submitList, and a
 * click passes back the bound MiguExternalChannel.
 */
package com.evdanex.video.ui.migu.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdanex.video.R
import com.evdanex.video.databinding.ItemMiguChannelBinding
import com.evdanex.video.ui.migu.model.MiguExternalChannel

/** 外部 / 聚合频道列表：与咪咕频道同一行样式，副标题为分组名。 */
class MiguExternalChannelAdapter(
    private val onClick: (MiguExternalChannel) -> Unit
) : ListAdapter<MiguExternalChannel, MiguExternalChannelAdapter.ViewHolder>(Diff) {

    class ViewHolder(val binding: ItemMiguChannelBinding) : RecyclerView.ViewHolder(binding.root)

    private object Diff : DiffUtil.ItemCallback<MiguExternalChannel>() {
        /**
         * The stream URL is the identity, so two entries with the same URL in different groups
         * look like one item to the diff.
         */
        override fun areItemsTheSame(oldItem: MiguExternalChannel, newItem: MiguExternalChannel) = oldItem.url == newItem.url
        override fun areContentsTheSame(oldItem: MiguExternalChannel, newItem: MiguExternalChannel) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemMiguChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = getItem(position)
        holder.binding.tvChannelName.text = channel.name
        // The group takes the programme line because these entries carry no schedule.
        holder.binding.tvCurrentProgram.text = channel.group
        // There is only one picture field here. A null logo or a failed load shows the
        // placeholder.
        Glide.with(holder.binding.ivChannelLogo)
            .load(channel.logo)
            .placeholder(R.drawable.ic_video_placeholder)
            .error(R.drawable.ic_video_placeholder)
            .into(holder.binding.ivChannelLogo)
        // The listener is set again on every bind, so a recycled row reports its current entry.
        holder.itemView.setOnClickListener { onClick(channel) }
    }
}
