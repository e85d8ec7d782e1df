/*
 * Shows the player's current playlist in a bottom sheet, where tapping a row plays that song, each
 * row can be removed or downloaded at a chosen bit-rate, and several rows can be selected and
 * removed together. On open, the view reads the list and the current index from the
 * MusicPlayerManager singleton, builds PlaylistAdapter with click callbacks, and registers a
 * DownloadProgressListener with MusicDownloadManager. Listener callbacks write into downloadStates
 * and downloadProgressMap, keyed by music id, then redraw rows; the adapter reads those maps when
 * it binds each row. Every edit goes through playerManager first, and then refreshPlaylist reloads
 * the adapter and the title count. The listener is removed in onDestroyView.
 */
package com.evdanex.video.ui.music

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdanex.video.R
import com.evdanex.video.music.download.DownloadProgressListener
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.player.MusicPlayerManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.progressindicator.CircularProgressIndicator

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 播放列表底部抽屉
 * - 单击播放，移除按钮移除
 * - 音质标签
 * - 下载按钮 + 进度
 * - 多选模式（批量移除）
 * - 滚动到当前播放位置
 */
class PlaylistBottomSheetFragment : BottomSheetDialogFragment() {

    internal lateinit var playerManager: MusicPlayerManager
    internal lateinit var adapter: PlaylistAdapter

    // ⭐ 多选状态
    private var isSelectionMode = false
    /**
     * Positions in the playlist as it was when each was picked; they are only valid until the list
     * changes, so removal and exit clear them.
     */
    private val selectedIndices = mutableSetOf<Int>()

    // 下载状态管理（连接 MusicDownloadManager）
    private var downloadProgressListener: DownloadProgressListener? = null
    /**
     * Assigned a fresh empty map in onViewCreated; reading it before that throws
     * UninitializedPropertyAccessException. onProgress and onPaused ignore any task id that has no
     * entry here.
     */
    internal lateinit var taskIdToMusicId: ConcurrentHashMap<Long, String>
    /**
     * Keyed by music id, not by row, so every row with that id shows the same state. A missing key
     * is bound the same way as IDLE.
     */
    internal val downloadStates = ConcurrentHashMap<String, DownloadUiState>()
    /**
     * Last progress value reported per music id; it is read only while that id's state is
     * DOWNLOADING, and 0 is used when no value has arrived.
     */
    internal val downloadProgressMap = ConcurrentHashMap<String, Int>()

    /**
     * Failed and cancelled downloads both return to IDLE, so the row falls back to the adapter's
     * default lookup path on the next bind.
     */
    enum class DownloadUiState {
        IDLE, DOWNLOADING, PAUSED, COMPLETED
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_playlist_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the adapter is built, because the adapter callbacks and the title count
        // all read the list through this manager.
        playerManager = MusicPlayerManager.getInstance(requireContext())

        val rvPlaylist = view.findViewById<RecyclerView>(R.id.rv_playlist)
        rvPlaylist.layoutManager = LinearLayoutManager(requireContext())

        val playlist = playerManager.getPlaylist()
        val currentIndex = playerManager.getCurrentIndex()

        // Callbacks receive the row position and index into playerManager.getPlaylist(), so they
        // depend on the adapter being rebound after every list change.
        adapter = PlaylistAdapter(
            playlist = playlist,
            currentIndex = currentIndex,
            onItemClick = { position ->
                if (isSelectionMode) {
                    // In selection mode a tap only toggles the row and never starts playback.
                    toggleSelection(position)
                } else {
                    playerManager.playAt(position)
                    dismiss()
                }
            },
            onItemLongClick = { _ -> false },
            onRemoveClick = { position ->
                val m = playerManager.getPlaylist()[position]
                AlertDialog.Builder(requireContext())
                    .setTitle("确认移除")
                    .setMessage("确定要将《${m.name}》移出播放列表吗？")
                    .setPositiveButton("确定") { _, _ ->
                        playerManager.removeFromPlaylist(position)
                        // Removal goes through the manager first; refreshPlaylist then rereads the
                        // list, so positions captured by the other rows are rebound.
                        refreshPlaylist()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            },
            onDownloadClick = { position ->
                val m = playerManager.getPlaylist()[position]
                downloadMusicInPlaylist(m)
            }
        )
        rvPlaylist.adapter = adapter

        // 滚动到当前播放位置
        if (playerManager.getCurrentIndex() >= 0) {
            // Deferred with post so that rvPlaylist.height is measured; with a height of 900 px,
            // the playing row's top lands 300 px from the top of the list.
            rvPlaylist.post {
                (rvPlaylist.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                    playerManager.getCurrentIndex(),
                    rvPlaylist.height / 3
                )
            }
        }

        // 获取下载管理器
        val downloadManager = MusicDownloadManager.getInstance(requireContext())

        taskIdToMusicId = ConcurrentHashMap()

        // 注册下载进度监听
        downloadProgressListener = object : DownloadProgressListener {
            // Runs the map updates on the caller's thread, which is why the maps are concurrent,
            // and only the redraw of that song's rows is moved to Main.
            override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {
                val musicId = taskIdToMusicId[taskId] ?: return
                downloadStates[musicId] = DownloadUiState.DOWNLOADING
                downloadProgressMap[musicId] = progress
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshItemByMusicId(musicId)
                }
            }
            override fun onCompleted(taskId: Long, localPath: String) {
                // Looks the task up by id on IO instead of using taskIdToMusicId, so a completed
                // task still marks its song even if it was never put in the map.
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        val task = downloadManager.getTaskById(taskId)
                        if (task != null) {
                            downloadStates[task.musicId] = DownloadUiState.COMPLETED
                        }
                    }
                    // Runs before refreshPlaylist so the adapter reloads after the manager has
                    // refreshed its playlist items.
                    playerManager.refreshPlaylistItem()
                    refreshPlaylist()
                }
            }
            override fun onFailed(taskId: Long, error: String) {
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        // Resetting to IDLE makes the next bind hand the row back to
                        // bindDownloadState.
                        val task = downloadManager.getTaskById(taskId)
                        if (task != null) {
                            downloadStates[task.musicId] = DownloadUiState.IDLE
                        }
                    }
                    refreshPlaylist()
                }
            }
            override fun onPaused(taskId: Long) {
                val musicId = taskIdToMusicId[taskId] ?: return
                // Only the affected rows are redrawn, unlike completion, failure and cancellation,
                // which reload the whole list.
                downloadStates[musicId] = DownloadUiState.PAUSED
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshItemByMusicId(musicId)
                }
            }
            override fun onCancelled(taskId: Long) {
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        val task = downloadManager.getTaskById(taskId)
                        if (task != null) {
                            downloadStates[task.musicId] = DownloadUiState.IDLE
                        }
                    }
                    refreshPlaylist()
                }
            }
        }
        // Paired with removeListener in onDestroyView; without that, callbacks would keep touching
        // a destroyed view.
        downloadManager.addListener(downloadProgressListener!!)

        updateTitleWithCount()

        // 关闭按钮
        view.findViewById<View>(R.id.btn_close).setOnClickListener { dismiss() }

        // 清空按钮
        view.findViewById<View>(R.id.btn_clear).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("确认清空")
                .setMessage("确定要清空播放列表吗？")
                .setPositiveButton("确定") { _, _ ->
                    playerManager.clearPlaylist()
                    // The sheet closes right away, so no refresh is needed after clearing.
                    dismiss()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // ⭐ 多选模式初始化
        view.findViewById<View>(R.id.batch_action_bar)
        // Safe-call lookups mean these buttons are optional in the layout; if a button is missing,
        // that action is simply not wired.
        view.findViewById<View>(R.id.btn_select_all_playlist)?.setOnClickListener {
            selectAll()
        }
        view.findViewById<View>(R.id.btn_batch_remove_playlist)?.setOnClickListener {
            batchRemove()
        }
        view.findViewById<View>(R.id.btn_close_selection_playlist)?.setOnClickListener {
            exitSelectionMode()
        }
    }

    // ========== 多选模式 ==========

    private fun enterSelectionMode() {
        // The fragment flag steers click handling, while the adapter flag controls the checkboxes
        // and hides the remove and download buttons.
        isSelectionMode = true
        adapter.setSelectionMode(true)
        view?.findViewById<View>(R.id.batch_action_bar)?.visibility = View.VISIBLE
    }

    private fun exitSelectionMode() {
        isSelectionMode = false
        selectedIndices.clear()
        adapter.setSelectionMode(false)
        // Passes the now-empty set so that no checkbox stays ticked on rows that are rebound.
        adapter.setSelectedIndices(selectedIndices)
        view?.findViewById<View>(R.id.batch_action_bar)?.visibility = View.GONE
    }

    private fun toggleSelection(index: Int) {
        // Adds the index if it is absent and removes it if present; the adapter gets a copy each
        // time.
        if (selectedIndices.contains(index)) selectedIndices.remove(index) else selectedIndices.add(index)
        adapter.setSelectedIndices(selectedIndices)
        // Deselecting the last row leaves selection mode on its own.
        if (selectedIndices.isEmpty()) exitSelectionMode()
    }

    private fun selectAll() {
        // Adds every index of the current list; since it is a set, repeated taps create no
        // duplicates.
        for (i in playerManager.getPlaylist().indices) selectedIndices.add(i)
        adapter.setSelectedIndices(selectedIndices)
    }

    private fun batchRemove() {
        // Removing from the highest index first keeps the lower indices valid. For a selection of
        // {1, 4}, position 4 is removed and then 1; in the other order, the song at 4 would move
        // to 3.
        val sortedIndices = selectedIndices.sortedDescending()
        AlertDialog.Builder(requireContext())
            .setTitle("确认批量移除")
            .setMessage("确定要移除选中的 ${sortedIndices.size} 首歌曲吗？")
            .setPositiveButton("确定") { _, _ ->
                sortedIndices.forEach { pos -> playerManager.removeFromPlaylist(pos) }
                Toast.makeText(requireContext(), "已移除 ${sortedIndices.size} 首", Toast.LENGTH_SHORT).show()
                exitSelectionMode()
                refreshPlaylist()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun refreshPlaylist() {
        // Reads the list again from the manager, because the adapter keeps only the list reference
        // it was last given.
        val playlist = playerManager.getPlaylist()
        adapter.updatePlaylist(playlist, playerManager.getCurrentIndex())
        updateTitleWithCount()
    }

    private fun updateTitleWithCount() {
        // Does nothing once the view is gone; 12 songs give "播放列表 (12)".
        view?.findViewById<TextView>(R.id.tv_playlist_title)?.text = "播放列表 (${playerManager.getPlaylist().size})"
    }

    /**
     * 按 musicId 定位歌曲，并刷新与其 canonicalId 相同的所有 item
     */
    internal fun refreshItemByMusicId(musicId: String) {
        // Uses the id to find one song, then redraws every row that shares its canonicalId, so
        // duplicate entries of the same track update together.
        val playlist = playerManager.getPlaylist()
        val music = playlist.find { it.id == musicId }
        // When no row has this id, indexOfFirst returns -1, which the filter drops, so nothing is
        // redrawn.
        val indices = if (music == null) {
            listOf(playlist.indexOfFirst { it.id == musicId }).filter { it >= 0 }
        } else {
            playlist.indices.filter { playlist[it].canonicalId == music.canonicalId }
        }
        indices.forEach { adapter.notifyItemChanged(it) }
    }

    /**
     * 重绘全部行（一次下载状态变化涉及多首歌时）
     */
    internal fun refreshAllItems() {
        // Rebinds every row without replacing the list, so it picks up changes in downloadStates
        // and downloadProgressMap.
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
    }

    /**
     * 刷新所有 canonicalId 相同的 item
     */
    internal fun refreshAllItemsByCanonicalId(canonicalId: String) {
        val playlist = playerManager.getPlaylist()
        // Redraws by canonicalId alone, so it works without first finding a row by music id.
        for (i in 0 until playlist.size) {
            if (playlist[i].canonicalId == canonicalId) {
                adapter.notifyItemChanged(i)
            }
        }
    }

    /**
     * 歌单页下载弹出 BR 选择弹窗
     */
    private fun downloadMusicInPlaylist(music: Music) {
        // With no bit-rates there would be nothing to pick, so the dialog is never shown.
        if (music.brTypes.isEmpty()) {
            Toast.makeText(requireContext(), "该歌曲暂无可用音质", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_br_select, null)

        val rgBrTypes = dialogView.findViewById<RadioGroup>(R.id.rg_br_types)

        val tvSongInfo: TextView = dialogView.findViewById(R.id.tv_song_info)
        tvSongInfo.text = music.displayName

        // Links each MusicBrType to its radio button, so the same map drives visibility, the
        // default choice and reading back the checked type.
        val rbMap = mapOf(
            MusicBrType.MP3_128 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_128),
            MusicBrType.MP3_192 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_192),
            MusicBrType.MP3_320 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_320),
            MusicBrType.FLAC to dialogView.findViewById<RadioButton>(R.id.rb_flac),
            MusicBrType.FLAC_HR to dialogView.findViewById<RadioButton>(R.id.rb_flac_hr)
        )

        // Types the song lacks are hidden and disabled, so only offered bit-rates can be chosen.
        rbMap.forEach { (brType, rb) ->
            val isAvailable = music.brTypes.contains(brType)
            rb.isEnabled = isAvailable
            rb.visibility = if (isAvailable) View.VISIBLE else View.GONE
        }

        // Checks the available type with the largest ordinal; for example, ordinals 0 and 2 choose
        // the type with ordinal 2. The MP3_128 fallback cannot be reached here because the empty
        // case has already returned.
        val defaultBr = music.brTypes.maxByOrNull { it.ordinal } ?: MusicBrType.MP3_128
        rbMap[defaultBr]?.isChecked = true

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // Takes the first checked button in map order; if none is checked, the dialog closes
            // without a download.
            val selectedBr = rbMap.entries.find { it.value.isChecked }?.key
            dialog.dismiss()
            if (selectedBr != null) {
                startPlaylistDownload(music, selectedBr)
            }
        }

        dialog.show()
    }

    private fun startPlaylistDownload(music: Music, brType: MusicBrType) {
        val downloadManager = MusicDownloadManager.getInstance(requireContext())
        // Runs in the fragment's lifecycleScope and hands the fragment itself to
        // StartPlaylistDownloadSuspend, whose invoke call runs inside the coroutine.
        lifecycleScope.launch {
            StartPlaylistDownloadSuspend(downloadManager, music, brType, this@PlaylistBottomSheetFragment)()
        }
    }

    // 在 onResume 中刷新列表
    override fun onResume() {
        super.onResume()
        // Reloads the adapter on Main with the manager's current list and index, so changes made
        // while paused are shown.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                playerManager.getPlaylist()
            }
            withContext(Dispatchers.Main) {
                adapter.updatePlaylist(playerManager.getPlaylist(), playerManager.getCurrentIndex())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        downloadProgressListener?.let {
            // Uses the same singleton that the listener was added to in onViewCreated.
            val downloadManager = MusicDownloadManager.getInstance(requireContext())
            downloadManager.removeListener(it)
        }
    }

    /**
     * An inner class, so binding can read the fragment's downloadStates, downloadProgressMap and
     * resources directly.
     */
    inner class PlaylistAdapter(
        private var playlist: List<Music>,
        private var currentIndex: Int,
        private val onItemClick: (Int) -> Unit,
        private val onItemLongClick: (Int) -> Boolean,
        private val onRemoveClick: (Int) -> Unit,
        private val onDownloadClick: (Int) -> Unit
    ) : RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {

        internal var selectionMode = false
        /**
         * Holds a private copy made by setSelectedIndices, so later edits to the fragment's set
         * are not seen until they are passed in again.
         */
        private var selectedIndices: Set<Int> = mutableSetOf()

        /**
         * Redraws all rows, because the checkbox and button visibility on every row depends on
         * this flag.
         */
        fun setSelectionMode(enabled: Boolean) {
            selectionMode = enabled
            notifyDataSetChanged()
        }

        fun setSelectedIndices(indices: Set<Int>) {
            selectedIndices = indices.toMutableSet()
            notifyDataSetChanged()
        }

        /**
         * Replaces the list reference and current index; the full redraw also refreshes the
         * positions captured by each row's click listeners.
         */
        fun updatePlaylist(newPlaylist: List<Music>, newCurrentIndex: Int) {
            playlist = newPlaylist
            currentIndex = newCurrentIndex
            notifyDataSetChanged()
        }

        /**
         * Looks up all child views once per holder; a holder is reused across positions, so
         * binding must reset every one of them.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
            val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
            val tvAlbum: TextView = itemView.findViewById(R.id.tv_album)
            val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)
            val cbSelect: CheckBox = itemView.findViewById(R.id.cb_select)
            val btnRemove: ImageButton = itemView.findViewById(R.id.btn_remove)
            val ivPlaying: ImageView = itemView.findViewById(R.id.iv_playing_indicator)
            // 本地音乐标记（已下载）
            val ivLocal: ImageView = itemView.findViewById(R.id.iv_local_indicator)
            // 下载相关 UI
            val btnDownload: View = itemView.findViewById(R.id.btn_download_in_list)
            val pbDownload: CircularProgressIndicator = itemView.findViewById(R.id.pb_download_in_list)
            val ivDownloadIcon: ImageView = itemView.findViewById(R.id.iv_download_icon_in_list)
            // 音质标签
            val tvQuality: TextView = itemView.findViewById(R.id.tv_quality)
        }

        /**
         * Follows the list last given to updatePlaylist, not the manager's live list.
         */
        override fun getItemCount(): Int = playlist.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playlist_song, parent, false)
            return ViewHolder(view)
        }

        /**
         * Every listener captures this position, so a click acts on whatever song sits at that
         * index in playerManager's list at that moment.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val m = playlist[position]

            holder.tvSongName.text = m.name
            holder.tvAlbum.text = m.album
            holder.tvArtist.text = m.artists

            // 音质标签
            val topType = m.brTypes.lastOrNull() ?: m.brTypes.firstOrNull()
            // For a non-empty brTypes this is always the last entry; a song with [MP3_128, FLAC]
            // shows FLAC's label and colour. When empty, the label is set blank but stays visible,
            // and the background from an earlier bind is kept.
            if (topType != null) {
                holder.tvQuality.text = topType.label
                holder.tvQuality.visibility = View.VISIBLE
                val bg = GradientDrawable().apply {
                    cornerRadius = 8f
                    setColor(ContextCompat.getColor(holder.itemView.context, topType.colorResId))
                }
                holder.tvQuality.background = bg
            } else {
                holder.tvQuality.text = ""
                holder.tvQuality.visibility = View.VISIBLE
            }

            // 封面图
            if (m.coverUrl.isNotEmpty()) {
                // An empty coverUrl skips Glide and shows the placeholder directly, so a recycled
                // holder does not keep the previous row's cover.
                Glide.with(holder.itemView.context)
                    .load(m.coverUrl)
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .centerCrop()
                    .transform(RoundedCorners(8))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.ivCover)
            } else {
                holder.ivCover.setImageResource(R.drawable.ic_launcher_foreground)
            }

            // 多选模式
            holder.cbSelect.visibility = if (selectionMode) View.VISIBLE else View.GONE
            // Set on every bind whether or not the checkbox is visible, so reused holders never
            // carry an old tick.
            holder.cbSelect.isChecked = selectedIndices.contains(position)
            holder.btnRemove.visibility = if (selectionMode) View.GONE else View.VISIBLE

            // 正在播放标识
            holder.ivPlaying.visibility = if (position == currentIndex) View.VISIBLE else View.GONE
            // A currentIndex of -1 matches no row, so nothing is highlighted.
            if (position == currentIndex) {
                holder.tvSongName.setTextColor(resources.getColor(R.color.primary, null))
            } else {
                holder.tvSongName.setTextColor(resources.getColor(R.color.text_primary, null))
            }

            // local file indicator (async check)
            holder.ivLocal.visibility = View.GONE

            // 下载相关 UI 初始化
            holder.btnDownload.visibility = View.GONE
            // Every download view starts hidden, so a state left over from a recycled row cannot
            // leak into this one.
            holder.pbDownload.visibility = View.GONE
            holder.ivDownloadIcon.visibility = View.GONE

            // 多选模式下隐藏下载按钮
            val downloadState = downloadStates[m.id]
            // In selection mode the download button stays hidden, because only the DOWNLOADING and
            // PAUSED branches show it, and only when selectionMode is false. COMPLETED shows just
            // the local marker.
            when (downloadState) {
                DownloadUiState.DOWNLOADING -> {
                    holder.btnDownload.visibility = if (selectionMode) View.GONE else View.VISIBLE
                    holder.pbDownload.visibility = View.VISIBLE
                    holder.ivDownloadIcon.visibility = View.GONE
                    holder.ivLocal.visibility = View.GONE
                    holder.pbDownload.setProgressCompat(downloadProgressMap[m.id] ?: 0, true)
                }
                DownloadUiState.PAUSED -> {
                    holder.btnDownload.visibility = if (selectionMode) View.GONE else View.VISIBLE
                    holder.pbDownload.visibility = View.GONE
                    holder.ivDownloadIcon.visibility = View.VISIBLE
                    holder.ivLocal.visibility = View.GONE
                    holder.ivDownloadIcon.setImageResource(R.drawable.ic_download)
                }
                DownloadUiState.COMPLETED -> {
                    holder.ivLocal.visibility = View.VISIBLE
                }
                else -> {
                    // IO: check DB for local path
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Launched in the view lifecycle scope, so it is cancelled when the view
                        // is destroyed; the holder may already be showing another song by the time
                        // it runs.
                        holder.bindDownloadState(this@PlaylistAdapter, this@PlaylistBottomSheetFragment, m)
                    }
                }
            }

            // 下载按钮点击
            holder.btnDownload.setOnClickListener { onDownloadClick(position) }

            // 点击
            holder.itemView.setOnClickListener { onItemClick(position) }

            // 禁用长按
            holder.itemView.setOnLongClickListener(null)

            // 移除
            holder.btnRemove.setOnClickListener { onRemoveClick(position) }
        }
    }
}
