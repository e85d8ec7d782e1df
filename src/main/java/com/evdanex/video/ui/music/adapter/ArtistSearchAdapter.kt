/*
 * Lists artist search results with a round photo, the name, an optional alias and the album count,
 * and opens ArtistDetailActivity for the tapped artist. submitList replaces the whole list and
 * redraws every row. Each bind fills the row from the Artist at that position. It also installs a
 * click listener that builds the intent through MusicDetailIntents from the adapter's MusicSource,
 * the artist id and the name.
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
import com.evdanex.video.music.model.Artist
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.ui.music.ArtistDetailActivity
import com.evdanex.video.ui.music.MusicDetailIntents
import com.bumptech.glide.Glide

/**
 * 歌手搜索结果 Adapter
 * 从 Artist 实体列表渲染歌手条目，支持跳转到 ArtistDetailActivity
 */
class ArtistSearchAdapter(
    private val source: MusicSource,
) : RecyclerView.Adapter<ArtistSearchAdapter.ArtistViewHolder>() {

    private var artists: List<Artist> = emptyList()

    fun submitList(list: List<Artist>) {
        artists = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_artist_search, parent, false)
        return ArtistViewHolder(view)
    }

    override fun onBindViewHolder(holder: ArtistViewHolder, position: Int) {
        holder.bind(artists[position])
    }

    override fun getItemCount(): Int = artists.size

    /**
     * Declared inner so that the click listener can read the adapter's source.
     */
    inner class ArtistViewHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        private val ivPhoto: ImageView = itemView.findViewById(R.id.iv_artist_photo)
        private val tvName: TextView = itemView.findViewById(R.id.tv_artist_name)
        private val tvAlias: TextView = itemView.findViewById(R.id.tv_artist_alias)
        private val tvAlbumCount: TextView = itemView.findViewById(R.id.tv_album_count)

        fun bind(artist: Artist) {
            tvName.text = artist.name

            // An empty alias hides the line; making it visible again here matters because a
            // recycled row may arrive hidden.
            if (artist.alias.isNotEmpty()) {
                tvAlias.text = "别名：${artist.alias}"
                tvAlias.visibility = View.VISIBLE
            } else {
                tvAlias.visibility = View.GONE
            }

            // For example, an albumCount of 12 shows as "12 张专辑".
            tvAlbumCount.text = "${artist.albumCount} 张专辑"

            if (artist.photo.isNotEmpty()) {
                // circleCrop makes the photo round, where the album adapters give covers rounded
                // corners instead.
                Glide.with(itemView.context)
                    .load(artist.photo)
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .circleCrop()
                    .into(ivPhoto)
            } else {
                // Clears any load still pending from the previous artist in this recycled view
                // before the placeholder goes in.
                Glide.with(itemView.context).clear(ivPhoto)
                ivPhoto.setImageResource(R.drawable.ic_launcher_foreground)
            }

            // 点击跳转到歌手详情页
            itemView.setOnClickListener {
                // The listener is set on every bind, so it captures the artist now bound; the
                // returned intent is started from the row's own context.
                val context = itemView.context
                val intent = MusicDetailIntents.putArtistExtras(
                    Intent(context, ArtistDetailActivity::class.java),
                    source,
                    artist.id,
                    artist.name,
                )
                context.startActivity(intent)
            }
        }
    }
}
