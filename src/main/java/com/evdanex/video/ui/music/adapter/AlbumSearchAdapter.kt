/*
 * Lists album search results with cover, name, artist and time, and opens detail screens for the
 * MusicSource the adapter was built with. A tap on the row starts AlbumDetailActivity with the
 * album's id and name. When the album carries an artist id, a tap on the artist name starts
 * ArtistDetailActivity instead. MusicDetailIntents fills both intents with the same source.
 * submitList swaps in the whole list and redraws every row.
 */
package com.evdanex.video.ui.music.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.ui.music.AlbumDetailActivity
import com.evdanex.video.ui.music.ArtistDetailActivity
import com.evdanex.video.ui.music.MusicDetailIntents
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * 专辑搜索结果 Adapter
 * 从 Album 实体列表渲染专辑条目，支持跳转到 AlbumDetailActivity
 */
class AlbumSearchAdapter(
    private val source: MusicSource,
) : RecyclerView.Adapter<AlbumSearchAdapter.AlbumViewHolder>() {

    /**
     * Empty until submitList is first called; each bind reads the album at the bound position.
     */
    private var albums: List<Album> = emptyList()

    fun submitList(list: List<Album>) {
        albums = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_album_search, parent, false)
        return AlbumViewHolder(view)
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        holder.bind(albums[position])
    }

    override fun getItemCount(): Int = albums.size

    /**
     * Declared inner so that the click handlers can read the adapter's source.
     */
    inner class AlbumViewHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_album_cover)
        private val tvName: TextView = itemView.findViewById(R.id.tv_album_name)
        private val tvArtist: TextView = itemView.findViewById(R.id.tv_album_artist)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_album_time)

        fun bind(album: Album) {
            tvName.text = album.albumName

            if (album.albumArtist.isNotEmpty()) {
                tvArtist.text = album.albumArtist
                // Set back to visible because a recycled row may have been hidden by an earlier
                // album that had no artist.
                tvArtist.visibility = View.VISIBLE

                // 如果有艺术家 ID，设置点击跳转到歌手详情
                if (album.albumArtistId.isNotEmpty()) {
                    // A clickable artist text takes the tap itself, so tapping the name opens the
                    // artist page rather than the album page set on the whole row.
                    tvArtist.isClickable = true
                    tvArtist.isFocusable = true
                    tvArtist.setOnClickListener {
                        val context = itemView.context
                        val intent = MusicDetailIntents.putArtistExtras(
                            Intent(context, ArtistDetailActivity::class.java),
                            source,
                            album.albumArtistId,
                            album.albumArtist,
                        )
                        context.startActivity(intent)
                    }
                } else {
                    // 没有艺术家 ID 则禁用点击
                    tvArtist.isClickable = false
                    tvArtist.isFocusable = false
                    // With no listener and clickable turned off, taps on the name fall through to
                    // the row and open the album page.
                    tvArtist.setOnClickListener(null)
                    tvArtist.setTextColor(itemView.context.getColor(R.color.text_secondary))
                }
            } else {
                tvArtist.visibility = View.GONE
            }

            tvTime.text = album.albumTime

            if (album.albumImg.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(album.albumImg)
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .centerCrop()
                    .transform(RoundedCorners(8))
                    .into(ivCover)
            } else {
                // Cancels a load still pending for the album this view showed before, so that
                // album's cover cannot replace the placeholder.
                Glide.with(itemView.context).clear(ivCover)
                ivCover.setImageResource(R.drawable.ic_launcher_foreground)
            }

            // 点击跳转到专辑详情页
            itemView.setOnClickListener {
                val context = itemView.context
                val intent = MusicDetailIntents.putAlbumExtras(
                    Intent(context, AlbumDetailActivity::class.java),
                    source,
                    album.albumId,
                    album.albumName,
                )
                context.startActivity(intent)
            }
        }
    }
}
