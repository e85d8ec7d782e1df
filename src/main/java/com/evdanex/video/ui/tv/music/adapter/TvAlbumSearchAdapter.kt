/*
 * Lists album search results for TV and starts the detail screens itself rather than through a
 * callback. submitList replaces the list, and onBindViewHolder has a holder fill a row and decide
 * whether its artist line can take focus and clicks. Key, click and focus listeners are set once
 * per holder and look up the row's album by its current adapter position. The constructor's source
 * goes into every Intent built here. Focus on a row scales it and shows a border.
 */
package com.evdanex.video.ui.tv.music.adapter

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.ui.music.MusicDetailIntents
import com.evdanex.video.ui.tv.music.TvAlbumDetailActivity
import com.evdanex.video.ui.tv.music.TvArtistDetailActivity
import com.bumptech.glide.Glide

/**
 * TV 端专辑搜索结果适配器
 *
 * 按确认键 / Enter 键时，若艺人名获得焦点则跳转艺人详情，否则跳转专辑详情。
 *
 * @property source 音乐源标识，用于在跳转专辑/艺人详情时透传到 Intent
 */
class TvAlbumSearchAdapter(
    private val source: MusicSource
) : RecyclerView.Adapter<TvAlbumSearchAdapter.ViewHolder>() {

    /**
     * Replaced whole by submitList and read by both binding and the launch methods, so positions
     * always refer to this list.
     */
    private var albums: List<Album> = emptyList()

    /**
     * Keeps the list passed in and rebinds every visible row; an empty list shows nothing.
     */
    fun submitList(list: List<Album>) {
        albums = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_album_search_tv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(albums[position])
    }

    override fun getItemCount(): Int = albums.size

    /**
     * Inner so that it reads the adapter's albums and source.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_album_cover)
        private val tvName: TextView = itemView.findViewById(R.id.tv_album_name)
        private val tvArtist: TextView = itemView.findViewById(R.id.tv_album_artist)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_album_time)
        private val focusBorder: View = itemView.findViewById(R.id.focus_border)

        init {
            // Lets the row take focus both from the D-pad and in touch mode.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true

            // A click on the row body always opens the album; the artist line gets its own click
            // listener in bind.
            itemView.setOnClickListener {
                launchAlbumDetail()
            }

            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            // Also checks isFocusable, because bind turns focus off on the artist
                            // line when there is no artist id; the album then opens instead.
                            if (tvArtist.hasFocus() && tvArtist.isFocusable) {
                                launchArtistDetail()
                            } else {
                                launchAlbumDetail()
                            }
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }

            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    animateFocus(itemView, true)
                    focusBorder.visibility = View.VISIBLE
                } else {
                    animateFocus(itemView, false)
                    focusBorder.visibility = View.GONE
                }
            }
        }

        private fun launchAlbumDetail() {
            // Uses the position at the time of the press. NO_POSITION means the holder has no
            // current row, so nothing starts.
            val pos = bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return
            val album = albums[pos]
            // The explicit Intent goes through MusicDetailIntents.putAlbumExtras with source,
            // album id and name, and the returned Intent is started from the row's context.
            itemView.context.startActivity(
                MusicDetailIntents.putAlbumExtras(
                    Intent(itemView.context, TvAlbumDetailActivity::class.java),
                    source,
                    album.albumId,
                    album.albumName
                )
            )
        }

        private fun launchArtistDetail() {
            val pos = bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return
            val album = albums[pos]
            // With no artist id there is no artist to open; this guard also covers paths that do
            // not go through the artist line's listener.
            if (album.albumArtistId.isEmpty()) return
            itemView.context.startActivity(
                MusicDetailIntents.putArtistExtras(
                    Intent(itemView.context, TvArtistDetailActivity::class.java),
                    source,
                    album.albumArtistId,
                    album.albumArtist
                )
            )
        }

        fun bind(album: Album) {
            tvName.text = album.albumName
            tvTime.text = album.albumTime

            // An artist name without an id is shown as plain text, neither focusable nor
            // clickable. Both branches set every flag and the listener because a recycled holder
            // would otherwise keep the previous album's state.
            if (album.albumArtist.isNotEmpty()) {
                tvArtist.text = album.albumArtist
                tvArtist.visibility = View.VISIBLE
                if (album.albumArtistId.isNotEmpty()) {
                    tvArtist.isFocusable = true
                    tvArtist.isFocusableInTouchMode = true
                    tvArtist.setOnClickListener {
                        launchArtistDetail()
                    }
                } else {
                    tvArtist.isFocusable = false
                    tvArtist.isFocusableInTouchMode = false
                    tvArtist.setOnClickListener(null)
                }
            } else {
                // With an empty name the line is hidden, and the focusable flags are left as the
                // previous bind set them.
                tvArtist.visibility = View.GONE
            }

            // For an empty URL, clearing cancels a pending load from the previous album before the
            // default cover is set.
            if (album.albumImg.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(album.albumImg)
                    .placeholder(R.drawable.ic_default_cover)
                    .centerCrop()
                    .into(ivCover)
            } else {
                Glide.with(itemView.context).clear(ivCover)
                ivCover.setImageResource(R.drawable.ic_default_cover)
            }

            // A rebound row that already has focus gets no focus event, so the border is synced
            // here.
            focusBorder.visibility = if (itemView.hasFocus()) View.VISIBLE else View.GONE
        }

        private fun animateFocus(view: View, focused: Boolean) {
            // Animates from the current scale, so quick focus changes continue from the row's
            // present size; 1.05 when focused, 1.0 otherwise.
            val scale = if (focused) 1.05f else 1.0f
            ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, view.scaleX, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, view.scaleY, scale)
            ).apply {
                duration = 150
                start()
            }
        }
    }
}
