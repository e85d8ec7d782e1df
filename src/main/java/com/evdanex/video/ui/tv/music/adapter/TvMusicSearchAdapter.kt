/*
 * Shows song search results as focusable TV grid items and routes confirm, long-press and menu
 * keys to the callbacks. In normal mode a click plays the song through onItemClick. After
 * setSelectionMode(true), a click toggles the song's id in selectedIds instead, and the selection
 * methods and toggles report the new selection to onSelectionChange as a copied set. The span
 * count and a target view id are stored so that bind can send right-key focus from the last column
 * to another view. Bulk changes rebind the whole list, while a single toggle rebinds one item.
 */
package com.evdanex.video.ui.tv.music.adapter

import android.graphics.Paint
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdanex.video.R
import com.evdanex.video.databinding.ItemTvMusicSearchBinding
import com.evdanex.video.music.model.Music

/**
 * TV 端歌曲搜索结果网格适配器：确认键播放，长按选音质，选择模式下确认键勾选/取消。
 *
 * @param onItemClick 点击播放
 * @param onItemLongClick 长按（返回 true 表示已处理）
 * @param onSelectionChange 选择模式下已选歌曲 id 集合变化
 * @param onArtistClick 点击歌手名
 */
class TvMusicSearchAdapter(
    private val onItemClick: (Music) -> Unit,
    private val onItemLongClick: (Music) -> Boolean,
    private val onSelectionChange: (Set<String>) -> Unit,
    private val onArtistClick: (Music) -> Unit
) : RecyclerView.Adapter<TvMusicSearchAdapter.ViewHolder>() {

    /**
     * Adapter positions index straight into this list, so both bind and currentMusic read from it.
     */
    private var songs: List<Music> = emptyList()
    /**
     * Ids of ticked songs in insertion order. Because it is a set, the toggle in onClick can use
     * the result of add to tell whether an id was already present.
     */
    private val selectedIds = linkedSetOf<String>()
    /**
     * Number of columns, at least 1, so the modulo in bind never divides by zero.
     */
    private var spanCount = 1
    /**
     * Stays NO_ID until setNextFocusRightId is called, which leaves right-key handling to the
     * default.
     */
    private var nextFocusRightId = View.NO_ID

    /**
     * Changed only through setSelectionMode, which also clears the ticks when the mode is turned
     * off.
     */
    var isSelectionMode: Boolean = false
        private set

    /**
     * Selected ids missing from the new list are dropped without a call to onSelectionChange.
     * Example: a selection of {a, b} with a new list [b, c] becomes {b}.
     */
    fun submitList(list: List<Music>) {
        songs = list
        // 列表更换后只保留仍在列表中的已选项
        selectedIds.retainAll(list.map { it.id }.toSet())
        notifyDataSetChanged()
    }

    /** 网格列数，用于判断最右列 */
    fun setGridSpanCount(count: Int) {
        // A value of 0 or less becomes 1, so every item then counts as being in the rightmost
        // column.
        spanCount = count.coerceAtLeast(1)
        notifyDataSetChanged()
    }

    /** 最右列的 item 按右键时移到该 view */
    fun setNextFocusRightId(viewId: Int) {
        nextFocusRightId = viewId
        notifyDataSetChanged()
    }

    /**
     * The callback fires even when nothing changed. Enabling the mode with nothing picked still
     * reports an empty set.
     */
    fun setSelectionMode(enabled: Boolean) {
        isSelectionMode = enabled
        if (!enabled) selectedIds.clear()
        notifyDataSetChanged()
        // toSet hands the listener a copy, so it cannot modify selectedIds.
        onSelectionChange(selectedIds.toSet())
    }

    /**
     * The result follows the order of songs, not the order in which items were ticked.
     */
    fun getSelectedSongs(): List<Music> = songs.filter { it.id in selectedIds }

    fun clearSelection() {
        selectedIds.clear()
        notifyDataSetChanged()
        onSelectionChange(selectedIds.toSet())
    }

    fun selectAll() {
        selectedIds.addAll(songs.map { it.id })
        notifyDataSetChanged()
        onSelectionChange(selectedIds.toSet())
    }

    /**
     * Example: songs [a, b, c] with {b} selected gives {a, c}.
     */
    fun invertSelection() {
        val all = songs.map { it.id }
        val inverted = all.filter { it !in selectedIds }
        selectedIds.clear()
        selectedIds.addAll(inverted)
        notifyDataSetChanged()
        onSelectionChange(selectedIds.toSet())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemTvMusicSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(songs[position], position)

    override fun getItemCount(): Int = songs.size

    inner class ViewHolder(private val binding: ItemTvMusicSearchBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Listeners are attached once per holder. They look up the song by its position at event
         * time, so a recycled holder acts on the song currently bound to it.
         */
        init {
            itemView.isFocusable = true
            itemView.setOnClickListener { currentMusic()?.let { onClick(it) } }
            // The view consumes the long press only when onItemLongClick returns true. When the
            // holder has no position, it returns false.
            itemView.setOnLongClickListener { currentMusic()?.let { onItemLongClick(it) } ?: false }
            // The menu key on key-down reuses the long-press callback. Key-up and all other keys
            // return false and are left to the view's default handling.
            itemView.setOnKeyListener { _, keyCode, event ->
                // 菜单键与长按相同：选择音质
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
                    currentMusic()?.let { onItemLongClick(it) } ?: false
                } else {
                    false
                }
            }
            // On gaining focus, the border appears and the item scales to 1.05 over 150 ms; it
            // scales back to 1.0 when focus leaves.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                binding.focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                val scale = if (hasFocus) 1.05f else 1.0f
                itemView.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
            }
        }

        /**
         * The position is NO_POSITION while an item is being removed or is not yet laid out;
         * returning null then makes the listeners do nothing.
         */
        private fun currentMusic(): Music? {
            val pos = bindingAdapterPosition
            return if (pos == RecyclerView.NO_POSITION) null else songs[pos]
        }

        private fun onClick(music: Music) {
            if (isSelectionMode) {
                // add returns false when the id is already present, and the id is then removed, so
                // a second click undoes the first.
                if (!selectedIds.add(music.id)) selectedIds.remove(music.id)
                // Only this item is rebound, which shows or hides its tick.
                notifyItemChanged(bindingAdapterPosition)
                onSelectionChange(selectedIds.toSet())
            } else {
                onItemClick(music)
            }
        }

        fun bind(music: Music, position: Int) {
            binding.tvSongName.text = music.name
            binding.tvArtist.text = music.artists
            if (music.artistId.isNotEmpty()) {
                binding.tvArtist.paintFlags = binding.tvArtist.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                binding.tvArtist.setOnClickListener { onArtistClick(music) }
            } else {
                // A recycled holder may still carry the underline and artist listener from an
                // earlier song, so both are cleared here.
                binding.tvArtist.paintFlags = binding.tvArtist.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                binding.tvArtist.setOnClickListener(null)
                binding.tvArtist.isClickable = false
            }
            if (music.coverUrl.isNotEmpty()) {
                Glide.with(itemView.context).load(music.coverUrl)
                    .placeholder(R.drawable.ic_default_cover).centerCrop().into(binding.ivCover)
            } else {
                // Cancels any pending Glide load into this view, so an earlier song's cover cannot
                // arrive after the default cover is set.
                Glide.with(itemView.context).clear(binding.ivCover)
                binding.ivCover.setImageResource(R.drawable.ic_default_cover)
            }
            binding.ivCheck.visibility = if (isSelectionMode && music.id in selectedIds) View.VISIBLE else View.GONE
            // Example with spanCount 4: positions 3, 7 and 11 satisfy position % 4 == 3 and get
            // the target id. Other positions are reset to NO_ID because holders move between
            // columns.
            itemView.nextFocusRightId = if (position % spanCount == spanCount - 1) nextFocusRightId else View.NO_ID
            // The focus listener fires only when focus changes, so a rebind of the focused item
            // restores the border here.
            binding.focusBorder.visibility = if (itemView.hasFocus()) View.VISIBLE else View.GONE
        }
    }
}
