/*
 * Binds channel rows for a ListAdapter: the name, the current programme and the logo, with a click
 * callback that receives the bound channel. MiguChannelDiff is declared here and is also the diff
 * rule for MiguPlayerChannelAdapter and TvMiguChannelAdapter, so changing it changes how all three
 * lists diff their updates.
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
import com.evdanex.video.ui.migu.model.MiguChannel

/** 咪咕频道列表：台标、名称、正在播出的节目。 */
class MiguChannelAdapter(
    private val onClick: (MiguChannel) -> Unit
) : ListAdapter<MiguChannel, MiguChannelAdapter.ViewHolder>(MiguChannelDiff) {

    class ViewHolder(val binding: ItemMiguChannelBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemMiguChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = getItem(position)
        /**
         * A missing name or programme falls back to a fixed label instead of leaving the text
         * empty.
         */
        holder.binding.tvChannelName.text = channel.name ?: "咪咕TV"
        holder.binding.tvCurrentProgram.text = channel.now?.playName ?: "正在直播"
        /**
         * The high-resolution picture is tried first, then logo. If both are null or the load
         * fails, the placeholder is shown.
         */
        Glide.with(holder.binding.ivChannelLogo)
            .load(channel.pics?.highResolutionH ?: channel.logo)
            .placeholder(R.drawable.ic_video_placeholder)
            .error(R.drawable.ic_video_placeholder)
            .into(holder.binding.ivChannelLogo)
        /**
         * The listener is set again on every bind, so a recycled row reports the channel now bound
         * to it.
         */
        holder.itemView.setOnClickListener { onClick(channel) }
    }
}

/** Channels are the same when their PID (or, failing that, cid) is. */
internal object MiguChannelDiff : DiffUtil.ItemCallback<MiguChannel>() {
    /**
     * Two channels that have neither PID nor cid count as the same item, because null equals null.
     */
    override fun areItemsTheSame(oldItem: MiguChannel, newItem: MiguChannel) =
        (oldItem.PID ?: oldItem.cid) == (newItem.PID ?: newItem.cid)

    /**
     * This uses the data class equals over every field, so a changed current programme rebinds the
     * row.
     */
    override fun areContentsTheSame(oldItem: MiguChannel, newItem: MiguChannel) = oldItem == newItem
}
