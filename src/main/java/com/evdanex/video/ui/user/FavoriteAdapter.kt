/*
 * Binds FavoriteItem rows to the item_favorite layout: name text, a Glide-loaded poster, and two
 * click callbacks supplied by the owner. ListAdapter diffs each submitted list off the main thread
 * with DiffCallback, so only rows that changed are rebound.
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
import com.evdanex.video.data.model.FavoriteItem
import com.bumptech.glide.Glide

class FavoriteAdapter(
    private val onItemClick: (FavoriteItem) -> Unit,
    private val onDeleteClick: (FavoriteItem) -> Unit
) : ListAdapter<FavoriteItem, FavoriteAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * It is inner so bind can reach the adapter's callbacks.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPoster: ImageView = itemView.findViewById(R.id.iv_poster)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val btnDelete: View = itemView.findViewById(R.id.btn_delete)

        /**
         * Listeners are reset on every bind so a recycled holder reports the item it now shows,
         * not an earlier one; the app icon stays until the poster loads.
         */
        fun bind(favorite: FavoriteItem) {
            tvName.text = favorite.vodName
            Glide.with(itemView.context)
                .load(favorite.vodPic)
                .placeholder(R.mipmap.ic_launcher)
                .centerCrop()
                .into(ivPoster)

            itemView.setOnClickListener { onItemClick(favorite) }
            btnDelete.setOnClickListener { onDeleteClick(favorite) }
        }
    }

    /**
     * Rows match by vodId, so new data for the same id rebinds that row in place, while
     * areContentsTheSame relies on FavoriteItem's equals.
     */
    class DiffCallback : DiffUtil.ItemCallback<FavoriteItem>() {
        override fun areItemsTheSame(oldItem: FavoriteItem, newItem: FavoriteItem) = oldItem.vodId == newItem.vodId
        override fun areContentsTheSame(oldItem: FavoriteItem, newItem: FavoriteItem) = oldItem == newItem
    }
}
