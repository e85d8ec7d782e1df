/*
 * Binds WatchHistoryItem entries to item_watch_history rows with the name, the episode and a
 * poster loaded by Glide. Row and delete-button taps go only to the two callbacks supplied by the
 * owner, which handle navigation and deletion. Through ListAdapter and DiffCallback, a newly
 * submitted list updates only the rows whose ulogId or contents changed.
 */
package com.evdanex.video.ui.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.evdanex.video.R
import com.evdanex.video.data.model.WatchHistoryItem
import com.bumptech.glide.Glide

/**
 * 观看历史列表适配器
 */
class WatchHistoryAdapter(
    private val onItemClick: (WatchHistoryItem) -> Unit,
    private val onDeleteClick: (WatchHistoryItem) -> Unit
) : ListAdapter<WatchHistoryItem, WatchHistoryAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_watch_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val history = getItem(position)
        holder.bind(history)
    }

    /**
     * It is an inner class so that bind can reach the adapter's two callbacks.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPoster: ImageView = itemView.findViewById(R.id.iv_poster)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvEpisode: TextView = itemView.findViewById(R.id.tv_episode)
        private val btnDelete: View = itemView.findViewById(R.id.btn_delete)

        fun bind(history: WatchHistoryItem) {
            tvName.text = history.vodName
            // A null episode is set to empty text so a recycled row does not keep the previous
            // item's episode.
            tvEpisode.text = history.episode ?: ""

            // Glide shows the launcher icon while loading, and loading into a reused ImageView
            // replaces any earlier request for that view.
            Glide.with(itemView.context)
                .load(history.vodPic)
                .placeholder(R.mipmap.ic_launcher)
                .centerCrop()
                .into(ivPoster)

            // The listeners are set again on every bind and capture the current item, so a
            // recycled holder reports the row it now shows.
            itemView.setOnClickListener {
                onItemClick(history)
            }
            btnDelete.setOnClickListener {
                onDeleteClick(history)
            }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<WatchHistoryItem>() {
        override fun areItemsTheSame(oldItem: WatchHistoryItem, newItem: WatchHistoryItem): Boolean {
            // Rows with the same ulogId are treated as the same entry, so a reload moves or
            // updates them instead of removing and inserting them.
            return oldItem.ulogId == newItem.ulogId
        }

        override fun areContentsTheSame(oldItem: WatchHistoryItem, newItem: WatchHistoryItem): Boolean {
            // Contents are compared with WatchHistoryItem's equals, and the row is rebound when
            // that returns false.
            return oldItem == newItem
        }
    }
}
