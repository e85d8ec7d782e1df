/*
 * Binds the TV channel grid: the name, a second line and the logo, with a click callback that
 * receives the bound channel. The list is set through submitList and diffed with the shared
 * MiguChannelDiff.
 */
package com.evdanex.video.ui.migu.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdanex.video.R
import com.evdanex.video.databinding.ItemTvMiguChannelBinding
import com.evdanex.video.ui.migu.model.MiguChannel

/** TV 频道网格：台标、名称、当前节目（外部频道显示分组）。 */
class TvMiguChannelAdapter(
    private val onClick: (MiguChannel) -> Unit
) : ListAdapter<MiguChannel, TvMiguChannelAdapter.ViewHolder>(MiguChannelDiff) {

    class ViewHolder(val binding: ItemTvMiguChannelBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemTvMiguChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = getItem(position)
        holder.binding.tvName.text = channel.name ?: "咪咕TV"
        /**
         * The second line prefers the current programme, then contID, then stays empty.
         */
        holder.binding.tvProgram.text = channel.now?.playName ?: channel.contID ?: ""
        /**
         * The high-resolution picture is tried first, then logo. If both are null or the load
         * fails, the placeholder is shown.
         */
        Glide.with(holder.binding.ivLogo)
            .load(channel.pics?.highResolutionH ?: channel.logo)
            .placeholder(R.drawable.ic_video_placeholder)
            .error(R.drawable.ic_video_placeholder)
            .into(holder.binding.ivLogo)
        /**
         * The listener is set again on every bind, so a recycled cell reports its current channel.
         */
        holder.itemView.setOnClickListener { onClick(channel) }
    }
}
