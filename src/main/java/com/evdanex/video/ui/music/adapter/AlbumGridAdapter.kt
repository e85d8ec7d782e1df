/*
 * Shows albums as grid cells with cover, name and time, and hands the tapped Album to the onClick
 * callback the caller supplies. Callers push data through submitList, which replaces the whole
 * list and redraws every cell. RecyclerView then creates holders from item_album_grid and binds
 * each position to the album at that index.
 */
package com.evdanex.video.ui.music.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.music.model.Album
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * 专辑网格 Adapter
 */
class AlbumGridAdapter(
    private val onClick: (Album) -> Unit,
) : RecyclerView.Adapter<AlbumGridAdapter.AlbumViewHolder>() {

    /**
     * Empty until the first submitList call, so the grid shows no cells before then.
     */
    private var albums: List<Album> = emptyList()

    fun submitList(list: List<Album>) {
        albums = list
        // Redraws every cell, because no difference between the old and new lists is worked out.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_album_grid, parent, false)
        return AlbumViewHolder(view)
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        holder.bind(albums[position])
    }

    override fun getItemCount(): Int = albums.size

    /**
     * Declared inner so that bind can reach the adapter's onClick.
     */
    inner class AlbumViewHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_album_cover)
        private val tvName: TextView = itemView.findViewById(R.id.tv_album_name)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_album_time)

        fun bind(album: Album) {
            tvName.text = album.albumName
            tvTime.text = album.albumTime

            if (album.albumImg.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(album.albumImg)
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .centerCrop()
                    .transform(RoundedCorners(8))
                    .into(ivCover)
            } else {
                // Cancels any load still pending from the album this recycled view showed before,
                // so an old cover cannot land after the placeholder is set.
                Glide.with(itemView.context).clear(ivCover)
                ivCover.setImageResource(R.drawable.ic_launcher_foreground)
            }

            // Set again on every bind so that a recycled cell reports the album it now shows, not
            // the one it held before.
            itemView.setOnClickListener {
                onClick(album)
            }
        }
    }
}
