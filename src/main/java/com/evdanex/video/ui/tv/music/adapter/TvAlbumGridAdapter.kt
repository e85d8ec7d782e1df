/*
 * Shows albums as focusable cards in a TV grid. submitList swaps in a new list and redraws every
 * card, and onBindViewHolder fills each holder from that list by position. Each holder turns a
 * click, D-pad center or Enter into a call of onClick with the album at its current adapter
 * position. Gaining focus scales the card up and shows a border, and losing focus reverses both.
 * bind re-syncs the border so that a recycled card matches its own focus state.
 */
package com.evdanex.video.ui.tv.music.adapter

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.music.model.Album
import com.bumptech.glide.Glide

/**
 * TV 端专辑网格适配器
 *
 * @param onClick 专辑点击回调
 */
class TvAlbumGridAdapter(
    private val onClick: (Album) -> Unit
) : RecyclerView.Adapter<TvAlbumGridAdapter.ViewHolder>() {

    /**
     * Replaced as a whole and read both when binding and when a card is activated, so it has to be
     * the list RecyclerView was last notified about.
     */
    private var albums: List<Album> = emptyList()

    /**
     * Stores the given list itself and reports that everything changed, so all visible cards
     * rebind; an empty list leaves zero cards.
     */
    fun submitList(list: List<Album>) {
        albums = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item itself, while passing
        // parent still lets the layout's params apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_album_grid_tv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(albums[position])
    }

    override fun getItemCount(): Int = albums.size

    /**
     * Inner so that it reads the adapter's albums and onClick directly.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_album_cover)
        private val tvName: TextView = itemView.findViewById(R.id.tv_album_name)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_album_time)
        private val focusBorder: View = itemView.findViewById(R.id.focus_border)

        init {
            // Both flags let the card take focus from the D-pad as well as in touch mode; the key
            // and focus listeners below act on the card itself.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true

            itemView.setOnClickListener {
                launchDetail()
            }

            // Acts only on key-down. Returning true consumes center and Enter, and false lets
            // other keys, such as the arrows, go on to focus navigation.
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
            // Reads the position at the moment of the press rather than the one bound earlier.
            // NO_POSITION, for instance while a full rebind is pending, leaves no album to report,
            // so the press is ignored.
            val pos = bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return
            onClick(albums[pos])
        }

        fun bind(album: Album) {
            tvName.text = album.albumName
            tvTime.text = album.albumTime

            // With an empty URL, clearing cancels any Glide load left from the cell's previous
            // album, so it cannot land later on this cell; the default cover is then set directly.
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

            // A card that already holds focus gets no focus-change event when it is rebound, so
            // the border is set here from its current focus.
            focusBorder.visibility = if (itemView.hasFocus()) View.VISIBLE else View.GONE
        }

        private fun animateFocus(view: View, focused: Boolean) {
            // Starts from the current scaleX/scaleY, so an interrupted animation continues from
            // the card's present size toward 1.05 or 1.0.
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
