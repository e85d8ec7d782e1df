/*
 * Lists artist search results for TV, each row showing the name, the album count and a round
 * photo. submitList swaps in a new list and rebinds every row. A click, D-pad center or Enter on a
 * row looks up the artist by its current adapter position and starts TvArtistDetailActivity. The
 * Intent carries the constructor's source, the artist id and the name through
 * MusicDetailIntents.putArtistExtras. Focus scales the row and toggles its border.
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
import com.evdanex.video.music.model.Artist
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.ui.music.MusicDetailIntents
import com.evdanex.video.ui.tv.music.TvArtistDetailActivity
import com.bumptech.glide.Glide

/**
 * TV 端艺人搜索结果适配器
 *
 * @property source 音乐源标识，用于在跳转艺人详情时透传到 Intent
 */
class TvArtistSearchAdapter(
    private val source: MusicSource
) : RecyclerView.Adapter<TvArtistSearchAdapter.ViewHolder>() {

    /**
     * Replaced whole and read by both binding and launchDetail, so a position always indexes this
     * list.
     */
    private var artists: List<Artist> = emptyList()

    /**
     * Keeps the passed list and redraws all rows; an empty list shows none.
     */
    fun submitList(list: List<Artist>) {
        artists = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_artist_search_tv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(artists[position])
    }

    override fun getItemCount(): Int = artists.size

    /**
     * Inner so that it can read the adapter's artists and source.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPhoto: ImageView = itemView.findViewById(R.id.iv_artist_photo)
        private val tvName: TextView = itemView.findViewById(R.id.tv_artist_name)
        private val tvAlbumCount: TextView = itemView.findViewById(R.id.tv_album_count)
        private val focusBorder: View = itemView.findViewById(R.id.focus_border)

        init {
            itemView.isFocusable = true
            // Lets the row take focus from the D-pad and in touch mode, which the key and focus
            // listeners rely on.
            itemView.isFocusableInTouchMode = true

            itemView.setOnClickListener {
                launchDetail()
            }

            // Handles only key-down, so a single press opens the artist once; returning true
            // consumes center and Enter, while other keys keep moving focus.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            launchDetail()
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

        private fun launchDetail() {
            // Takes the position when the row is activated. NO_POSITION, for instance during a
            // pending full rebind, means there is no artist to open, so nothing starts.
            val pos = bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return
            val artist = artists[pos]
            // The explicit Intent is filled by MusicDetailIntents.putArtistExtras with source, id
            // and name, then started from the row's context.
            itemView.context.startActivity(
                MusicDetailIntents.putArtistExtras(
                    Intent(itemView.context, TvArtistDetailActivity::class.java),
                    source,
                    artist.id,
                    artist.name
                )
            )
        }

        fun bind(artist: Artist) {
            tvName.text = artist.name
            // The count is inserted as it is before the fixed suffix, e.g. 12 gives "12 张专辑" and 0
            // gives "0 张专辑".
            tvAlbumCount.text = "${artist.albumCount} 张专辑"

            // circleCrop makes the photo round. For an empty URL, clearing cancels any load left
            // from the previous artist before the default image is set.
            if (artist.photo.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(artist.photo)
                    .placeholder(R.drawable.ic_default_cover)
                    .circleCrop()
                    .into(ivPhoto)
            } else {
                Glide.with(itemView.context).clear(ivPhoto)
                ivPhoto.setImageResource(R.drawable.ic_default_cover)
            }

            // A rebound row that already holds focus gets no focus event, so the border follows
            // its current focus here.
            focusBorder.visibility = if (itemView.hasFocus()) View.VISIBLE else View.GONE
        }

        private fun animateFocus(view: View, focused: Boolean) {
            // Animates from the current scale toward 1.05 or 1.0 over 150 ms, so an interrupted
            // change continues from the present size.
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
