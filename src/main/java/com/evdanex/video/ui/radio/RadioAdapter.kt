/*
 * Shows radio stations in a ListAdapter that diffs by stationuuid, drawing each one as a list row
 * or a grid cell depending on a mode flag. Favourites and the playing station are held as adapter
 * state and drawn per row. Changes to the playing station redraw only the affected rows. The
 * playing station comes from RadioPlayerManager: a listener is registered while the RecyclerView
 * is attached to a window and removed on detach. On each attach the current station is read, so
 * the indicator is correct even if playback changed while the list was detached.
 */
package com.evdanex.video.ui.radio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdanex.video.R
import com.evdanex.video.databinding.ItemRadioStationBinding
import com.evdanex.video.databinding.ItemRadioStationGridBinding

/**
 * 电台列表适配器（列表 / 网格两种样式）
 * 点击整行播放：调用方以 onStationClick、onItemClick 或 onPlayClick 之一传入；收藏按钮只在列表样式中显示。
 * 正在播放的电台显示播放指示，随 RadioPlayerManager 的状态更新。
 * 长按默认弹出电台操作（详情 / 分享 / 投票），调用方传入 onStationLongClick 时改用它。
 */
class RadioAdapter(
    onStationClick: ((RadioStation) -> Unit)? = null,
    onItemClick: ((RadioStation) -> Unit)? = null,
    onPlayClick: ((RadioStation) -> Unit)? = null,
    private val onFavoriteClick: (RadioStation) -> Unit = {},
    private val onStationLongClick: ((RadioStation) -> Boolean)? = null
) : ListAdapter<RadioStation, RecyclerView.ViewHolder>(DIFF) {

    companion object {
        private const val TYPE_LIST = 0
        private const val TYPE_GRID = 1

        /**
         * Rows are matched by stationuuid and redrawn only when equals reports a change.
         */
        private val DIFF = object : DiffUtil.ItemCallback<RadioStation>() {
            override fun areItemsTheSame(oldItem: RadioStation, newItem: RadioStation) =
                oldItem.stationuuid == newItem.stationuuid

            override fun areContentsTheSame(oldItem: RadioStation, newItem: RadioStation) =
                oldItem == newItem
        }
    }

    // The three click parameters are alternatives. The first non-null one wins, in the order
    // onStationClick, onItemClick, onPlayClick. With none given, a tap does nothing.
    private val onClick: (RadioStation) -> Unit = onStationClick ?: onItemClick ?: onPlayClick ?: {}

    // Holds the stationuuid values of favourite stations. The row's heart icon is chosen by
    // membership in this set.
    private var favoriteIds: Set<String> = emptySet()
    private var gridMode = false
    private var playingUuid: String? = null

    private val playerListener = object : RadioPlayerManager.RadioPlayerListener {
        override fun onStateChanged(isPlaying: Boolean, station: RadioStation?) {
            setPlayingUuid(station?.stationuuid)
        }

        override fun onError(error: String) {}
    }

    /**
     * The player listener is held only while the list is attached to a window, so a closed screen
     * leaves no listener behind in the process-wide player manager.
     */
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            val manager = RadioPlayerManager.getInstance(v.context)
            manager.addListener(playerListener)
            setPlayingUuid(manager.currentStation?.stationuuid)
        }

        override fun onViewDetachedFromWindow(v: View) {
            RadioPlayerManager.getInstance(v.context).removeListener(playerListener)
        }
    }

    // Favourite state can change on any row, so every row is marked changed and rebound in place
    // instead of being diffed.
    fun updateFavorites(ids: Set<String>) {
        favoriteIds = ids
        notifyItemRangeChanged(0, itemCount)
    }

    // The view type follows the mode, so a switch must redraw everything to get holders of the
    // other layout. Repeating the same mode does nothing.
    fun setGridMode(grid: Boolean) {
        if (gridMode == grid) return
        gridMode = grid
        notifyDataSetChanged()
    }

    // Redraws only the rows of the previous and the new playing station. Example: switching from A
    // at index 2 to B at index 5 notifies rows 2 and 5 and leaves the rest alone.
    private fun setPlayingUuid(uuid: String?) {
        if (playingUuid == uuid) return
        val old = playingUuid
        playingUuid = uuid
        currentList.forEachIndexed { index, station ->
            if (station.stationuuid == old || station.stationuuid == uuid) notifyItemChanged(index)
        }
    }

    // Runs the attach step at once if the list is already on screen, because the window-attach
    // callback won't fire for a window the view is already in.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addOnAttachStateChangeListener(attachListener)
        if (recyclerView.isAttachedToWindow) attachListener.onViewAttachedToWindow(recyclerView)
    }

    // Also removes the player listener directly, because the list can drop this adapter while
    // still on screen, and then no window-detach callback would reach it.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeOnAttachStateChangeListener(attachListener)
        RadioPlayerManager.getInstance(recyclerView.context).removeListener(playerListener)
    }

    // All rows share one view type at a time, chosen by the current mode.
    override fun getItemViewType(position: Int) = if (gridMode) TYPE_GRID else TYPE_LIST

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_GRID) {
            GridHolder(ItemRadioStationGridBinding.inflate(inflater, parent, false))
        } else {
            ListHolder(ItemRadioStationBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val station = getItem(position)
        when (holder) {
            is ListHolder -> holder.bind(station)
            is GridHolder -> holder.bind(station)
        }
        holder.itemView.setOnClickListener { onClick(station) }
        // Long press uses the caller's handler and its result when one is given. Otherwise it
        // shows the station actions in the view tree's lifecycle scope. It returns false, leaving
        // the press unconsumed, when no lifecycle owner is found.
        holder.itemView.setOnLongClickListener { view ->
            onStationLongClick?.invoke(station) ?: run {
                val scope = view.findViewTreeLifecycleOwner()?.lifecycleScope ?: return@run false
                RadioStationActions.show(view.context, scope, station)
                true
            }
        }
    }

    private fun loadFavicon(view: android.widget.ImageView, station: RadioStation) {
        Glide.with(view)
            .load(station.favicon)
            .placeholder(R.drawable.ic_radio)
            .error(R.drawable.ic_radio)
            .into(view)
    }

    inner class ListHolder(private val binding: ItemRadioStationBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(station: RadioStation) {
            binding.tvName.text = station.name
            // The subtitle joins the country (mapped to Chinese), the language and the bitrate
            // with " · ". The bitrate appears only when positive, for example "128 kbps", and
            // blank parts are dropped.
            binding.tvCountry.text = listOfNotNull(
                station.country?.takeIf { it.isNotBlank() }?.let { CountryNameMapper.toChinese(it) },
                station.language?.takeIf { it.isNotBlank() },
                station.bitrate.takeIf { it > 0 }?.let { "$it kbps" }
            ).joinToString(" · ")
            binding.tvTags.text = station.tags ?: ""
            // The tag line is hidden when tags are null or blank.
            binding.tvTags.visibility = if (station.tags.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.indicatorPlaying.visibility =
                if (station.stationuuid == playingUuid) View.VISIBLE else View.GONE
            // The heart is filled when the station's uuid is in favoriteIds and outlined
            // otherwise.
            binding.btnFavorite.setImageResource(
                if (station.stationuuid in favoriteIds) R.drawable.ic_favorite else R.drawable.ic_favorite_border
            )
            binding.btnFavorite.setOnClickListener { onFavoriteClick(station) }
            loadFavicon(binding.ivFavicon, station)
        }
    }

    inner class GridHolder(private val binding: ItemRadioStationGridBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Grid cells show only the name, the playing indicator and the icon. There is no favourite
         * button, so onFavoriteClick can't be reached in grid mode.
         */
        fun bind(station: RadioStation) {
            binding.tvName.text = station.name
            binding.indicatorPlaying.visibility =
                if (station.stationuuid == playingUuid) View.VISIBLE else View.GONE
            loadFavicon(binding.ivFavicon, station)
        }
    }
}
