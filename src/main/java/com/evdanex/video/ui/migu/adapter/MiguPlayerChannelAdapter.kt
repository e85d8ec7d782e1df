/*
 * Binds the player's channel strip and marks the playing channel with an indicator and the
 * selected state. The player calls setCurrentChannelId when playback switches, and only the rows
 * that gain or lose the mark are redrawn. Diffing uses the shared MiguChannelDiff, and
 * getCurrentChannelPosition lets the caller scroll to the playing row.
 */
package com.evdanex.video.ui.migu.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdanex.video.R
import com.evdanex.video.databinding.ItemMiguPlayerChannelBinding
import com.evdanex.video.ui.migu.model.MiguChannel

/** 播放页底部的频道条；正在播放的频道（cid 或 PID 等于当前 id）带播放标记。 */
class MiguPlayerChannelAdapter(
    private val onClick: (MiguChannel) -> Unit
) : ListAdapter<MiguChannel, MiguPlayerChannelAdapter.ViewHolder>(MiguChannelDiff) {

    /**
     * Empty means nothing is playing; isCurrent then matches no row.
     */
    private var currentChannelId: String = ""

    class ViewHolder(val binding: ItemMiguPlayerChannelBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * An id matches either field, so one id can mark a channel whether it was stored as cid or
     * PID.
     */
    private fun isCurrent(channel: MiguChannel) =
        currentChannelId.isNotEmpty() && (channel.cid == currentChannelId || channel.PID == currentChannelId)

    fun setCurrentChannelId(id: String) {
        /**
         * The old position must be read before the id changes, because afterwards the old row no
         * longer matches.
         */
        val old = getCurrentChannelPosition()
        currentChannelId = id
        val now = getCurrentChannelPosition()
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
        /**
         * Old and new rows are both redrawn, and the same row only once. For example, moving from
         * 2 to 5 notifies 2 and 5, while setting the same id again notifies 2 once.
         */
        if (now != RecyclerView.NO_POSITION && now != old) notifyItemChanged(now)
    }

    /**
     * This scans currentList and returns the first match. Positions therefore follow the last
     * submitted list.
     */
    fun getCurrentChannelPosition(): Int =
        currentList.indexOfFirst { isCurrent(it) }.takeIf { it >= 0 } ?: RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemMiguPlayerChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = getItem(position)
        val current = isCurrent(channel)
        holder.binding.tvChannelName.text = channel.name ?: "咪咕TV"
        holder.binding.ivPlayingIndicator.visibility = if (current) View.VISIBLE else View.GONE
        // The selected state lets the row background show the current channel, alongside the
        // indicator.
        holder.itemView.isSelected = current
        Glide.with(holder.binding.ivChannelLogo)
            .load(channel.pics?.highResolutionH ?: channel.logo)
            .placeholder(R.drawable.ic_video_placeholder)
            .error(R.drawable.ic_video_placeholder)
            .into(holder.binding.ivChannelLogo)
        holder.itemView.setOnClickListener { onClick(channel) }
    }
}
