/*
 * Shows music download tasks in two lists: unfinished tasks (active, paused, failed or waiting)
 * and completed tasks. Each list is fed by a repository flow that is collected only while the view
 * is at least STARTED. Completed tasks are kept whole in allCompletedTasks, and a quality chip
 * filter narrows them into completedTaskList, which drives the adapter, the section count and
 * select-all. Selection mode starts on a long press and keeps its ids in selectedCompletedIds,
 * which CompletedAdapter reads on every bind, so each change must be followed by a notify. Live
 * progress arrives through DownloadProgressListener callbacks registered in onViewCreated and
 * removed in onDestroyView.
 */
package com.evdanex.video.ui.music

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.music.download.DownloadProgressListener
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.music.utils.toDurationText
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下载管理Fragment
 * - 下载中和已完成分组显示
 * - 已完成支持批量管理（多选、全选、删除、加入播放列表）
 */
class MusicDownloadManagerFragment : Fragment(), DownloadProgressListener {

    companion object {
        /**
         * Log tag used when cleanupEmptyDirs catches an exception.
         */
        private const val TAG = "MusicDownloadMgrFrag"
    }

    /**
     * These lateinit fields are assigned in onViewCreated, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var downloadRepository: MusicDownloadRepository
    internal lateinit var downloadingAdapter: DownloadingAdapter
    private lateinit var completedAdapter: CompletedAdapter
    internal lateinit var downloadManager: MusicDownloadManager
    private lateinit var playerManager: MusicPlayerManager
    private lateinit var settingsManager: MusicSettingsManager

    // 下载中 UI
    private lateinit var tvSectionDownloading: TextView
    private lateinit var rvDownloading: RecyclerView

    // 已完成 UI
    private lateinit var tvSectionCompleted: TextView
    private lateinit var rvCompleted: RecyclerView
    private lateinit var batchActionBar: View
    private lateinit var qualityFilterScroll: View
    private lateinit var qualityFilterChips: ChipGroup
    private lateinit var emptyView: View
    private lateinit var btnSelectAll: TextView

    /**
     * Holds the latest emission of the downloading flow; it is read for the section visibility and
     * the title count.
     */
    internal val downloadingTaskList = mutableListOf<MusicDownloadTaskEntity>()
    /**
     * The filtered view of completed tasks; select-all, the all-selected check and batch add work
     * on this list, not on the full one.
     */
    internal val completedTaskList = mutableListOf<MusicDownloadTaskEntity>()
    /** 已完成任务完整列表（未过滤，用于音质筛选和全选） */
    internal val allCompletedTasks = mutableListOf<MusicDownloadTaskEntity>()

    /**
     * Fragment-side selection flag; CompletedAdapter keeps its own copy through setSelectionMode,
     * so enterSelectionMode and exitSelectionMode change both together.
     */
    private var isSelectionMode = false
    /**
     * Null means the "全部" chip, with no filtering; otherwise it is compared exactly with each
     * task's brType.
     */
    private var selectedQuality: String? = null
    /**
     * The same set object is handed to CompletedAdapter as selectedIds, so changes here show up on
     * the adapter's next bind without being copied.
     */
    internal val selectedCompletedIds = mutableSetOf<Long>()

    // 批量操作 UI
    private lateinit var tvSelectedCount: TextView
    /**
     * Kept so setupBatchOperations can find the batch buttons; cleared in onDestroyView so the
     * fragment does not hold the destroyed view.
     */
    private var rootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_music_download_mgr, container, false)
        rootView = view
        return view
    }

    /**
     * Order matters: views are bound first, then managers, then adapters, then observers, because
     * the observers' first emissions touch the adapters and views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // btnSelectAll must be bound before setupBatchOperations attaches its listener.
        btnSelectAll = view.findViewById(R.id.btn_select_all)


        // 初始化视图
        rvDownloading = view.findViewById(R.id.rv_downloading)
        rvCompleted = view.findViewById(R.id.rv_completed)
        emptyView = view.findViewById(R.id.empty_view)
        tvSectionDownloading = view.findViewById(R.id.tv_section_downloading)
        tvSectionCompleted = view.findViewById(R.id.tv_section_completed)
        batchActionBar = view.findViewById(R.id.batch_action_bar)
        tvSelectedCount = view.findViewById(R.id.tv_selected_count)
        qualityFilterScroll = view.findViewById(R.id.quality_filter_scroll)
        qualityFilterChips = view.findViewById(R.id.quality_filter_chips)

        // 初始化Manager
        downloadManager = MusicDownloadManager.getInstance(requireContext())
        // Registration is paired with removeListener in onDestroyView, so each created view
        // registers exactly once.
        downloadManager.addListener(this)
        val database = AppDatabase.getDatabase(requireContext())
        // A fresh repository is built over the database's download task DAO each time the view is
        // created.
        downloadRepository = MusicDownloadRepository(database.musicDownloadTaskDao())
        playerManager = MusicPlayerManager.getInstance(requireContext())
        settingsManager = MusicSettingsManager.getInstance(requireContext())

        
        // Both adapters must exist before the observers start, since the collectors call
        // submitList on them.
        setupRecyclerViews()
        setupBatchOperations()
        
        // 监听下载中任务
        observeDownloadingTasks()
        // 监听已完成任务
        observeCompletedTasks()
    }

    /**
     * Wires the two lists; the completed adapter's lambdas route clicks according to the current
     * isSelectionMode value.
     */
    private fun setupRecyclerViews() {
        // 下载中列表
        downloadingAdapter = DownloadingAdapter(
            onPauseResumeClick = { task -> handlePauseResume(task) },
            onDeleteClick = { task -> showDownloadingDeleteDialog(task) }
        )
        rvDownloading.layoutManager = LinearLayoutManager(requireContext())
        rvDownloading.adapter = downloadingAdapter

        // 已完成列表（带多选支持）
        completedAdapter = CompletedAdapter(
            onItemClick = { task ->
                if (isSelectionMode) {
                    // While selecting, a tap toggles the row instead of playing it.
                    toggleSelection(task.id)
                } else {
                    playMusic(task)
                }
            },
            onItemLongClick = { task, _ ->
                if (!isSelectionMode) enterSelectionMode()
                toggleSelection(task.id)
                true
            },
            onMoreClick = { task, v ->
                if (isSelectionMode) toggleSelection(task.id)
                else showCompletedItemMenu(task, v)
            },
            selectedIds = selectedCompletedIds
        )
        // A long press enters selection mode if needed and then toggles the row, returning true so
        // no click follows. While selecting, the more button toggles instead of opening the menu.
        rvCompleted.layoutManager = LinearLayoutManager(requireContext())
        rvCompleted.adapter = completedAdapter
    }

    /**
     * Attaches listeners for select-all, batch add, batch delete and closing selection mode.
     */
    private fun setupBatchOperations() {
        btnSelectAll.setOnClickListener {
            // Select-all toggles against the visible list. With 3 visible and all 3 selected, it
            // clears the set; with 2 of 3 selected, it replaces the set with all 3 ids. Clearing
            // here keeps selection mode on with 0 selected.
            if (selectedCompletedIds.size == completedTaskList.size && completedTaskList.isNotEmpty()) {
                selectedCompletedIds.clear()
            } else {
                selectedCompletedIds.clear()
                selectedCompletedIds.addAll(completedTaskList.map { it.id })
            }
            // A full rebind is needed because each row reads the shared selection set only when
            // bound.
            completedAdapter.notifyDataSetChanged()
            updateBatchBar()
        }

        // The batch buttons are looked up through rootView with ?., so a missing view simply gets
        // no listener.
        rootView?.findViewById<View>(R.id.btn_batch_add_playlist)?.setOnClickListener {
            batchAddToPlaylist()
        }

        rootView?.findViewById<View>(R.id.btn_batch_delete)?.setOnClickListener {
            // Nothing is selected, so no dialog opens.
            if (selectedCompletedIds.isEmpty()) {
                Toast.makeText(requireContext(), "请先选择要删除的歌曲", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Deletion runs only from the positive button; cancelling leaves both the selection
            // and the files untouched.
            AlertDialog.Builder(requireContext())
                .setTitle("批量删除")
                .setMessage("确定要删除选中的 ${selectedCompletedIds.size} 首歌曲吗？\n同时会删除本地文件。")
                .setPositiveButton("删除") { _, _ -> batchDeleteCompleted() }
                .setNegativeButton("取消", null)
                .show()
        }

        // Closing clears the whole selection as well as hiding the bar.
        rootView?.findViewById<View>(R.id.btn_close_selection)?.setOnClickListener {
            exitSelectionMode()
        }
    }

    // ================== 批量模式 ==================

    internal fun updateBatchBar() {
        // Refreshes the count and the select-all label. With 5 visible and 5 selected the label
        // reads "取消全选"; with 4 selected it reads "全选". Outside selection mode the bar is hidden.
        val count = selectedCompletedIds.size
        tvSelectedCount.text = "已选 $count 项"
        if (isSelectionMode) {
            batchActionBar.visibility = View.VISIBLE
            val allSelected = count == completedTaskList.size && completedTaskList.isNotEmpty()
            btnSelectAll.text = if (allSelected) "取消全选" else "全选"
        } else {
            batchActionBar.visibility = View.GONE
            btnSelectAll.text = "全选"
        }
    }

    /**
     * Sets both the fragment flag and the adapter mode, so checkboxes appear and the more buttons
     * hide.
     */
    private fun enterSelectionMode() {
        isSelectionMode = true
        completedAdapter.setSelectionMode(true)
        updateBatchBar()
    }

    /**
     * Clears the selection before rebinding, so no row stays highlighted once the mode ends.
     */
    private fun exitSelectionMode() {
        isSelectionMode = false
        selectedCompletedIds.clear()
        completedAdapter.setSelectionMode(false)
        updateBatchBar()
    }

    /**
     * Toggles one id. Removing the last selected id ends selection mode entirely; otherwise the
     * list rebinds and the bar updates.
     */
    private fun toggleSelection(taskId: Long) {
        if (selectedCompletedIds.contains(taskId)) selectedCompletedIds.remove(taskId)
        else selectedCompletedIds.add(taskId)
        if (selectedCompletedIds.isEmpty()) {
            exitSelectionMode()
        } else {
            completedAdapter.notifyDataSetChanged()
            updateBatchBar()
        }
    }

    // ================== 数据观察 ==================

    private fun observeDownloadingTasks() {
        // Uses the view's lifecycle scope. repeatOnLifecycle cancels collection below STARTED and
        // restarts it on return, and collectLatest drops an unfinished handler when a newer list
        // arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Statuses 1–5 (waiting, queued, preparing, downloading, paused), 7 (failed) and
                // 9–10 (waiting for network/WiFi) make up this section. Status 6 is observed
                // separately as completed.
                downloadRepository.getTasksByStatuses(listOf(1, 2, 3, 4, 5, 7, 9, 10)).collectLatest { tasks ->
                    downloadingTaskList.clear()
                    // The fragment keeps its own copy for counts, and the adapter receives a
                    // separate copy through toList().
                    downloadingTaskList.addAll(tasks)
                    downloadingAdapter.submitList(tasks.toList())
                    // Visibility depends on both sections, so it is refreshed after every
                    // downloading emission too.
                    updateSectionsVisibility()
                }
            }
        }
    }

    /**
     * For each completed emission, the full list is replaced, the chips are rebuilt and then the
     * filter is applied. When updateQualityChips resets the filter, the filter runs twice for that
     * emission.
     */
    private fun observeCompletedTasks() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                downloadRepository.getTasksByStatus(MusicDownloadStatus.COMPLETED)
                    .collectLatest { tasks ->
                        allCompletedTasks.clear()
                        allCompletedTasks.addAll(tasks)
                        updateQualityChips()
                        applyQualityFilter()
                    }
            }
        }
    }

    // 音质排序：hires > flac > 320k > 192k > 128k
    private fun qualityRank(label: String?): Int = when (label) {
        "Hi-Res" -> 0
        "FLAC" -> 1
        "320k" -> 2
        "192k" -> 3
        "128k" -> 4
        else -> 99
    }

    // ================== 音质筛选 ==================

    internal fun applyQualityFilter() {
        // Filters the full list by exact brType. For tasks labelled FLAC, 320k and FLAC with
        // "FLAC" selected, two tasks remain.
        val filtered = if (selectedQuality == null) {
            allCompletedTasks
        } else {
            allCompletedTasks.filter { it.brType == selectedQuality }
        }
        // completedTaskList is replaced in place because other methods hold no copies of it and
        // read it directly.
        completedTaskList.clear()
        completedTaskList.addAll(filtered)
        completedAdapter.submitList(filtered.toList())
        // Titles and visibility must follow each filter change, because the completed count shows
        // the filtered size.
        updateSectionsVisibility()
    }

    /**
     * Builds one chip per distinct non-blank brType, ordered by qualityRank. For labels 128k,
     * FLAC, Hi-Res and FLAC the order is Hi-Res, FLAC, 128k; unknown labels rank 99 and keep their
     * first-seen order because the sort is stable.
     */
    internal fun updateQualityChips() {
        // 收集当前已完成任务中的音质种类（非空）
        val distinct = allCompletedTasks.mapNotNull { it.brType.takeIf { s -> s.isNotBlank() } }
            .distinct().sortedBy { qualityRank(it) }
        // With fewer than two qualities there is nothing to choose, so the row is hidden and any
        // active filter is dropped; no chip would be left to clear it.
        if (distinct.size < 2) {
            qualityFilterScroll.visibility = View.GONE
            if (selectedQuality != null) {
                selectedQuality = null
                applyQualityFilter()
            }
            return
        }
        qualityFilterScroll.visibility = View.VISIBLE
        // The chips are rebuilt from scratch on every emission, and their checked state is
        // restored from selectedQuality.
        qualityFilterChips.removeAllViews()
        // The first entry has a null key and the label "全部", and it clears the filter when tapped.
        val items = listOf<Pair<String?, String>>(null to "全部") + distinct.map { it to it }
        for ((q, label) in items) {
            val chip = Chip(requireContext()).apply {
                text = label
                isCheckable = true
                isChecked = selectedQuality == q
                // The tag holds the quality key, which is null for "全部".
                tag = q
                setOnClickListener {
                    selectedQuality = q
                    applyQualityFilter()
                }
            }
            qualityFilterChips.addView(chip)
        }
    }

    // ================== 更新可见性 ==================

    internal fun updateSectionsVisibility() {
        // Completed emptiness is measured on the unfiltered list, so the completed section stays
        // visible while a filter is active.
        val dlEmpty = downloadingTaskList.isEmpty()
        val cpEmpty = allCompletedTasks.isEmpty()

        tvSectionDownloading.visibility = if (!dlEmpty) View.VISIBLE else View.GONE
        rvDownloading.visibility = if (!dlEmpty) View.VISIBLE else View.GONE

        tvSectionCompleted.visibility = if (!cpEmpty) View.VISIBLE else View.GONE
        rvCompleted.visibility = if (!cpEmpty) View.VISIBLE else View.GONE

        // The empty view appears only when both lists are empty.
        emptyView.visibility = if (dlEmpty && cpEmpty) View.VISIBLE else View.GONE

        updateSectionTitles()
    }

    internal fun updateSectionTitles() {
        // The completed title shows the filtered count: with 10 completed tasks and a filter that
        // matches 4, it reads "已完成 (4)".
        tvSectionDownloading.text = "下载中 (${downloadingTaskList.size})"
        tvSectionCompleted.text = "已完成 (${completedTaskList.size})"
    }

    // ================== 下载中操作 ==================

    private fun handlePauseResume(task: MusicDownloadTaskEntity) {
        // Active states pause and paused or failed states resume. Statuses such as waiting for
        // network or WiFi fall through to the toast.
        when (task.status) {
            MusicDownloadStatus.PENDING, MusicDownloadStatus.QUEUED,
            MusicDownloadStatus.PREPARING, MusicDownloadStatus.DOWNLOADING -> downloadManager.pauseDownload(task.id)
            MusicDownloadStatus.PAUSED, MusicDownloadStatus.FAILED -> downloadManager.resumeDownload(task.id)
            else -> {
                Toast.makeText(requireContext(), "当前状态无法操作", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showDownloadingDeleteDialog(task: MusicDownloadTaskEntity) {
        // Cancelling runs in the fragment's scope. The list itself changes only when the
        // repository flow emits again.
        AlertDialog.Builder(requireContext())
            .setTitle("删除任务")
            .setMessage("确定要删除《${task.musicName}》的下载任务吗？")
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch {
                    downloadManager.cancelDownload(task.id)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ================== 已完成操作 ==================

    private fun playMusic(task: MusicDownloadTaskEntity) {
        // Refuses to play when the path is null or the file is gone.
        if (task.localPath == null || !File(task.localPath).exists()) {
            Toast.makeText(requireContext(), "本地文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        // Builds a Music from the task. A source of "NETEASE" in any case maps to NETEASE and
        // anything else to KUWO. An unknown brType label defaults to MP3_320, and the only url is
        // the local path keyed by brType.
        val music = Music(
            id = task.musicId,
            name = task.musicName,
            artists = task.artistName,
            album = task.albumName,
            albumId = task.albumId ?: "",
            duration = task.duration,
            coverUrl = task.coverUrl ?: "",
            source = if (task.source?.uppercase() == "NETEASE") MusicSource.NETEASE else MusicSource.KUWO,
            brTypes = listOf(MusicBrType.fromLabel(task.brType) ?: MusicBrType.MP3_320),
            originalData = mapOf("urls" to mapOf(task.brType to task.localPath!!))
        )
        // Playback starts before any stored lyric is applied.
        playerManager.play(music)
        if (task.lyric != null) playerManager.setLyric(task.lyric)
        // The artist suffix "-name" is added only when the artist name is not blank.
        Toast.makeText(requireContext(), "正在播放《${task.musicName}》${if (task.artistName.isNotBlank()) "-${task.artistName}" else ""}", Toast.LENGTH_SHORT).show()
    }

    private fun batchAddToPlaylist() {
        // Only selected tasks that pass the current filter are added, in list order. Tasks with a
        // null path are skipped, and file existence is not checked.
        val selected = completedTaskList.filter { selectedCompletedIds.contains(it.id) }
        if (selected.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择要添加的歌曲", Toast.LENGTH_SHORT).show()
            return
        }
        for (task in selected) {
            if (task.localPath == null) continue
            val music = Music(
                id = task.musicId,
                name = task.musicName,
                artists = task.artistName,
                album = task.albumName,
                albumId = task.albumId ?: "",
                duration = task.duration,
                coverUrl = task.coverUrl ?: "",
                source = if (task.source?.uppercase() == "NETEASE") MusicSource.NETEASE else MusicSource.KUWO,
                brTypes = listOf(MusicBrType.fromLabel(task.brType) ?: MusicBrType.MP3_320),
                originalData = mapOf("urls" to mapOf(task.brType to task.localPath!!))
            )
            playerManager.addToPlaylist(music)
        }
        Toast.makeText(requireContext(), "已添加 ${selected.size} 首到播放列表", Toast.LENGTH_SHORT).show()
        // Leaves selection mode after adding, which clears the selection.
        exitSelectionMode()
    }

    /**
     * The menu item ids 0 to 3 are matched in the click listener below, so each id and its action
     * must stay paired.
     */
    private fun showCompletedItemMenu(task: MusicDownloadTaskEntity, anchor: View) {
        val popupMenu = PopupMenu(requireContext(), anchor)
        popupMenu.menu.add(0, 0, 0, "播放").setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_play))
        popupMenu.menu.add(0, 1, 1, "删除").setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete))
        popupMenu.menu.add(0, 2, 2, "分享").setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_share))
        popupMenu.menu.add(0, 3, 3, "列表").setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_add))

        // 显示图标
        try {
            // Reads PopupMenu's private mPopup field by reflection and calls its
            // setForceShowIcon(true) so the icons render. If this fails, the exception is printed
            // and the menu still opens without icons.
            val fields = popupMenu.javaClass.declaredFields.find { it.name == "mPopup" }
            if (fields != null) {
                fields.isAccessible = true
                val popup = fields.get(popupMenu)
                Class.forName(popup.javaClass.name).getMethod("setForceShowIcon", Boolean::class.java).invoke(popup, true)
            }
        } catch (e: Exception) { e.printStackTrace() }

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> playDownloadedMusic(task)
                1 -> showCompletedDeleteDialog(task)
                2 -> shareMusic(task)
                3 -> addCompletedToPlaylist(task)
            }
            // Returning true marks every item click as handled.
            true
        }
        popupMenu.show()
    }

    private fun showCompletedDeleteDialog(task: MusicDownloadTaskEntity) {
        // Confirmation before deleting one completed song together with its local file.
        AlertDialog.Builder(requireContext())
            .setTitle("删除歌曲")
            .setMessage("确定要删除《${task.musicName}》吗？\n同时会删除本地文件。")
            .setPositiveButton("删除") { _, _ -> deleteCompletedTask(task) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The file and the database row are deleted off the main thread. The visible list updates
     * through the completed flow, and afterwards only the id is dropped from the selection.
     */
    private fun deleteCompletedTask(task: MusicDownloadTaskEntity) {
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                task.localPath?.let { path ->
                    val file = File(path)
                    // The result of delete is not checked; folder cleanup and row deletion proceed
                    // either way.
                    file.delete()
                    cleanupEmptyDirs(file.parentFile)
                }
                downloadRepository.deleteTask(task)
            }
            // 清理选择中的引用
            selectedCompletedIds.remove(task.id)
            Toast.makeText(requireContext(), "已删除: ${task.musicName}", Toast.LENGTH_SHORT).show()
        }
    }

    /** 清理下载目录中的空文件夹 */
    internal fun cleanupEmptyDirs(startDir: File?) {
        // Returns at once when there is no folder or it no longer exists. Otherwise it treats
        // startDir as an album folder whose parent is an artist folder, then walks upward removing
        // empty folders.
        if (startDir == null || !startDir.exists()) return
        try {
            val rootDir = File(settingsManager.downloadPath)
            // 专辑目录：文件夹内没有音乐文件时删除，同时删 cover.jpg/album.jpg
            val albumDir = startDir
            val albumFiles = albumDir.listFiles()
            // Only .mp3 and .flac files count as music. `== true` turns a failed listing (null)
            // into false, which also leads into the album cleanup.
            val hasMusicFiles = albumFiles?.any { it.isFile && (it.name.endsWith(".mp3") || it.name.endsWith(".flac")) } == true
            if (!hasMusicFiles) {
                val albumCover = File(albumDir, "cover.jpg")
                if (albumCover.exists()) albumCover.delete()
                val albumAlbumImg = File(albumDir, "album.jpg")
                if (albumAlbumImg.exists()) albumAlbumImg.delete()
                // Once no music file remains, every file left in the album folder is deleted, then
                // the folder itself.
                albumFiles?.forEach { it.delete() }
                albumDir.delete()

                // 歌手目录：没有子文件夹时删除其图片，目录为空时删除
                val artistDir = albumDir.parentFile
                val artistFiles = artistDir?.listFiles()
                if (artistFiles == null || !artistFiles.any { it.isDirectory }) {
                    // 没有子文件夹（专辑），整个文件夹可删
                    if (artistDir != null) {
                        File(artistDir, "cover.jpg").delete()
                        File(artistDir, "artist.jpg").delete()
                        File(artistDir, "folder.jpg").delete()
                        val remaining = artistDir.listFiles()
                        if (remaining == null || remaining.isEmpty()) artistDir.delete()
                    }
                }
            }
            // 向上清理空目录，直到下载根目录
            var current: File? = startDir
            // Climbs from startDir and deletes each empty folder. It stops at the first non-empty
            // or unlistable folder or at the download root, compared by File path. With root /r
            // and empty /r/A/B, it deletes B, then A, and stops at /r.
            while (current != null && current.exists() && current != rootDir) {
                val files = current.listFiles() ?: break
                if (files.isEmpty()) {
                    current.delete()
                    current = current.parentFile
                } else break
            }
        } catch (e: Exception) {
            // Exceptions are logged, not thrown, so callers still go on to delete the database
            // row.
            Log.e(TAG, "清理空文件夹失败", e)
        }
    }

    /**
     * The ids are copied before launching, so later selection changes do not alter this batch.
     * Tasks are looked up in the unfiltered list.
     */
    private fun batchDeleteCompleted() {
        val idsToDelete = selectedCompletedIds.toList()
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val tasks = allCompletedTasks.filter { it.id in idsToDelete }
                for (task in tasks) {
                    task.localPath?.let { path ->
                        val file = File(path)
                        file.delete()
                        cleanupEmptyDirs(file.parentFile)
                    }
                    downloadRepository.deleteTask(task)
                }
            }
            // The set is cleared before exitSelectionMode, which clears it again and resets the
            // adapter and bar.
            selectedCompletedIds.clear()
            exitSelectionMode()
            // The toast counts the ids taken at the start of the batch.
            Toast.makeText(requireContext(), "已删除 ${idsToDelete.size} 首歌曲", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Plays from the menu. A null path returns silently, the source must match an enum name
     * exactly or falls back to KUWO, and no lyric is set.
     */
    private fun playDownloadedMusic(task: MusicDownloadTaskEntity) {
        val localPath = task.localPath ?: return
        if (!File(localPath).exists()) {
            Toast.makeText(requireContext(), "本地文件不存在", Toast.LENGTH_SHORT).show()
            return
        }

        val music = Music(
            id = task.musicId,
            name = task.musicName,
            artists = task.artistName ?: "未知歌手",
            album = task.albumName ?: "未知专辑",
            albumId = task.albumId ?: "",
            duration = task.duration,
            coverUrl = task.coverUrl ?: "",
            source = runCatching { MusicSource.valueOf(task.source) }.getOrDefault(MusicSource.KUWO),
            brTypes = listOf(MusicBrType.fromLabel(task.brType) ?: MusicBrType.MP3_320),
            originalData = mapOf("urls" to mapOf(task.brType to localPath))
        )
        playerManager.play(music)
    }

    /**
     * Adds one task to the playlist; only a null path is rejected, and whether the file exists is
     * not checked.
     */
    private fun addCompletedToPlaylist(task: MusicDownloadTaskEntity) {
        if (task.localPath == null) {
            Toast.makeText(requireContext(), "本地文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        val music = Music(
            id = task.musicId,
            name = task.musicName,
            artists = task.artistName ?: "未知歌手",
            album = task.albumName ?: "未知专辑",
            albumId = task.albumId ?: "",
            duration = task.duration,
            coverUrl = task.coverUrl ?: "",
            source = runCatching { MusicSource.valueOf(task.source) }.getOrDefault(MusicSource.KUWO),
            brTypes = listOf(MusicBrType.fromLabel(task.brType) ?: MusicBrType.MP3_320),
            originalData = mapOf("urls" to mapOf(task.brType to task.localPath!!))
        )
        playerManager.addToPlaylist(music)
        Toast.makeText(requireContext(), "已添加到播放列表: ${task.musicName}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shares the file through FileProvider. The authority "<package>.fileprovider" must match a
     * declared provider, and getUriForFile throws IllegalArgumentException when the file lies
     * outside that provider's configured paths.
     */
    private fun shareMusic(task: MusicDownloadTaskEntity) {
        if (task.localPath == null || !File(task.localPath).exists()) {
            Toast.makeText(requireContext(), "本地文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        val file = File(task.localPath!!)
        val contentUri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/*"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_SUBJECT, task.musicName)
            putExtra(Intent.EXTRA_TEXT, "${task.musicName} - ${task.artistName}")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser carries the read grant to whichever app the user picks.
        startActivity(Intent.createChooser(intent, "分享音乐"))
    }

    // ================== 下载进度回调 ==================

    override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {
        // The callback may run off the main thread, so the adapter update is switched to Main. Ids
        // not in the current list are stored without any row change.
        lifecycleScope.launch {
            withContext(Dispatchers.Main) { downloadingAdapter.updateProgress(taskId, progress, speed) }
        }
    }

    override fun onCompleted(taskId: Long, localPath: String) {
        lifecycleScope.launch {
            // This only triggers a payload rebind of the row; the status text shown is read from
            // the task in the adapter's current list.
            withContext(Dispatchers.Main) { downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.COMPLETED) }
        }
    }

    override fun onFailed(taskId: Long, error: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) { downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.FAILED) }
        }
    }

    override fun onPaused(taskId: Long) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) { downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.PAUSED) }
        }
    }

    override fun onCancelled(taskId: Long) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) { downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.CANCELLED) }
        }
    }

    /**
     * Unregistering stops the download manager from calling into this fragment after its view is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        downloadManager.removeListener(this)
        rootView = null
    }

    // ================== 下载中 Adapter ==================

    class DownloadingAdapter(
        private val onPauseResumeClick: (MusicDownloadTaskEntity) -> Unit,
        private val onDeleteClick: (MusicDownloadTaskEntity) -> Unit
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<DownloadingAdapter.DownloadViewHolder>() {

        /**
         * Replaced wholesale by submitList; positions index into this list.
         */
        private var taskList: List<MusicDownloadTaskEntity> = emptyList()
        /**
         * The latest progress per task id from the callbacks; it overrides task.progress when
         * binding. Entries are kept across submitList calls.
         */
        private val progressMap = mutableMapOf<Long, Int>()
        /**
         * The latest speed per task id; a missing entry means 0, which hides the speed text.
         */
        private val speedMap = mutableMapOf<Long, Long>()

        /**
         * Every submit rebinds all rows, which clears any partial-bind state.
         */
        fun submitList(tasks: List<MusicDownloadTaskEntity>) {
            taskList = tasks
            notifyDataSetChanged()
        }

        /**
         * Stores the values even when the task is not yet listed. When it is listed, only the
         * payload path of that row is rebound.
         */
        fun updateProgress(taskId: Long, progress: Int, speed: Long) {
            progressMap[taskId] = progress
            speedMap[taskId] = speed
            val index = taskList.indexOfFirst { it.id == taskId }
            if (index >= 0) notifyItemChanged(index, PAYLOAD_PROGRESS)
        }

        fun updateStatus(taskId: Long, status: Int) {
            val index = taskList.indexOfFirst { it.id == taskId }
            if (index >= 0) notifyItemChanged(index, PAYLOAD_STATUS)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_music_downloading, parent, false)
            return DownloadViewHolder(view)
        }

        override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
            val task = taskList[position]
            // Before any callback arrives, the progress saved on the task is shown.
            val progress = progressMap[task.id] ?: task.progress
            val speed = speedMap[task.id] ?: 0L
            holder.bind(task, progress, speed)
        }

        override fun onBindViewHolder(holder: DownloadViewHolder, position: Int, payloads: List<Any>) {
            // Without payloads the row gets a full bind; any payload, progress or status, takes
            // the partial path.
            if (payloads.isEmpty()) { onBindViewHolder(holder, position) }
            else {
                val task = taskList[position]
                val progress = progressMap[task.id] ?: task.progress
                val speed = speedMap[task.id] ?: 0L
                holder.updatePartial(task, progress, speed)
            }
        }

        override fun getItemCount(): Int = taskList.size

        /**
         * An inner class, so it can call the adapter's click lambdas.
         */
        inner class DownloadViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            private val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
            private val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
            private val tvAlbum: TextView = itemView.findViewById(R.id.tv_album)
            private val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)
            private val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
            private val tvQuality: TextView = itemView.findViewById(R.id.tv_quality)
            private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
            private val tvProgress: TextView = itemView.findViewById(R.id.tv_progress)
            private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
            private val tvSpeed: TextView = itemView.findViewById(R.id.tv_speed)
            private val btnAction: ImageButton = itemView.findViewById(R.id.btn_action)
            private val btnDelete: ImageButton = itemView.findViewById(R.id.btn_delete)

            /**
             * A full bind: text, quality pill, metadata links, cover, progress and both button
             * listeners.
             */
            fun bind(task: MusicDownloadTaskEntity, progress: Int, speed: Long) {
                tvSongName.text = task.musicName
                tvAlbum.text = task.albumName
                tvArtist.text = task.artistName
                tvDuration.text = task.duration.toDurationText()
                tvQuality.text = task.brType
                // The quality label is hidden when brType is empty.
                tvQuality.visibility = if (task.brType?.isNotEmpty() == true) View.VISIBLE else View.GONE
                // The pill colour comes from the MusicBrType matching the label; labels with no
                // match leave the background as it was.
                MusicBrType.fromLabel(task.brType)?.let {
                    tvQuality.background = GradientDrawable().apply {
                        cornerRadius = 8f
                        setColor(ContextCompat.getColor(itemView.context, it.colorResId))
                    }
                }
                // The source must match an enum name exactly; when it is null, the artist and
                // album taps do nothing.
                val musicSource = runCatching { MusicSource.valueOf(task.source) }.getOrNull()
                bindClickableMeta(tvArtist, task.artistId, true) {
                    if (musicSource != null) {
                        val intent = Intent(itemView.context, ArtistDetailActivity::class.java)
                        val artistIntent = MusicDetailIntents.putArtistExtras(intent, musicSource, task.artistId!!, task.artistName)
                        itemView.context.startActivity(artistIntent)
                    }
                }
                bindClickableMeta(tvAlbum, task.albumId, true) {
                    if (musicSource != null) {
                        val intent = Intent(itemView.context, AlbumDetailActivity::class.java)
                        val albumIntent = MusicDetailIntents.putAlbumExtras(intent, musicSource, task.albumId!!, task.albumName)
                        itemView.context.startActivity(albumIntent)
                    }
                }
                // 封面
                if (!task.coverUrl.isNullOrEmpty()) {
                    Glide.with(itemView.context)
                        .load(task.coverUrl)
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .centerCrop()
                        .into(ivCover)
                } else {
                    ivCover.setImageResource(R.drawable.ic_launcher_foreground)
                }
                // The bar and the percentage text show the same value, for example 42 and "42%".
                progressBar.progress = progress
                tvProgress.text = "$progress%"
                tvStatus.text = getStatusText(task.status)
                tvSpeed.text = if (speed > 0) speed.formatSpeed() else ""
                // Active states show pause and every other state shows play, matching what
                // handlePauseResume does on a tap.
                val actionIcon = when (task.status) {
                    MusicDownloadStatus.PENDING, MusicDownloadStatus.QUEUED,
                    MusicDownloadStatus.PREPARING, MusicDownloadStatus.DOWNLOADING -> R.drawable.ic_pause
                    MusicDownloadStatus.PAUSED, MusicDownloadStatus.FAILED -> R.drawable.ic_play
                    else -> R.drawable.ic_play
                }
                btnAction.setImageResource(actionIcon)
                btnAction.setOnClickListener { onPauseResumeClick(task) }
                btnDelete.setOnClickListener { onDeleteClick(task) }
            }

            /**
             * Updates only progress, status, speed and the icon; the text, cover and listeners
             * stay from the last full bind.
             */
            fun updatePartial(task: MusicDownloadTaskEntity, progress: Int, speed: Long) {
                progressBar.progress = progress
                tvProgress.text = "$progress%"
                tvStatus.text = getStatusText(task.status)
                tvSpeed.text = if (speed > 0) speed.formatSpeed() else ""
                val actionIcon = when (task.status) {
                    MusicDownloadStatus.PENDING, MusicDownloadStatus.QUEUED,
                    MusicDownloadStatus.PREPARING, MusicDownloadStatus.DOWNLOADING -> R.drawable.ic_pause
                    MusicDownloadStatus.PAUSED, MusicDownloadStatus.FAILED -> R.drawable.ic_play
                    else -> R.drawable.ic_play
                }
                btnAction.setImageResource(actionIcon)
            }

            /**
             * Full table of download status codes. Only 1–5, 7, 9 and 10 rows reach this list.
             */
            private fun getStatusText(status: Int): String = when (status) {
                MusicDownloadStatus.IDLE -> "空闲"
                MusicDownloadStatus.PENDING -> "等待中"
                MusicDownloadStatus.QUEUED -> "队列中"
                MusicDownloadStatus.PREPARING -> "准备中"
                MusicDownloadStatus.DOWNLOADING -> "下载中"
                MusicDownloadStatus.PAUSED -> "已暂停"
                MusicDownloadStatus.COMPLETED -> "已完成"
                MusicDownloadStatus.FAILED -> "失败"
                MusicDownloadStatus.CANCELLED -> "已取消"
                MusicDownloadStatus.WAITING_NETWORK -> "等待网络"
                MusicDownloadStatus.WAITING_WIFI -> "等待WiFi"
                else -> "未知"
            }

            /**
             * Picks the unit by size: 500 gives "500 B/s", 1536 gives "1.50 KB/s" and 2097152
             * gives "2.00 MB/s". String.format uses the default locale, so the decimal mark
             * follows it.
             */
            private fun Long.formatSpeed(): String = when {
                this >= 1024 * 1024 -> String.format("%.2f MB/s", this / (1024.0 * 1024.0))
                this >= 1024 -> String.format("%.2f KB/s", this / 1024.0)
                else -> "$this B/s"
            }
        }

        companion object {
            /**
             * The payload values are never read; onBindViewHolder only checks whether any payload
             * is present.
             */
            const val PAYLOAD_PROGRESS = "progress"
            const val PAYLOAD_STATUS = "status"
        }
    }

    // ================== 已完成 Adapter ==================

    class CompletedAdapter(
        private val onItemClick: (MusicDownloadTaskEntity) -> Unit,
        private val onItemLongClick: (MusicDownloadTaskEntity, View) -> Boolean,
        private val onMoreClick: (MusicDownloadTaskEntity, View) -> Unit,
        private val selectedIds: Set<Long>
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<CompletedAdapter.ViewHolder>() {

        /**
         * Filtered completed tasks as last submitted by applyQualityFilter.
         */
        private var tasks: List<MusicDownloadTaskEntity> = emptyList()
        private var isSelectionMode = false

        /**
         * Every submit triggers a full rebind.
         */
        fun submitList(newTasks: List<MusicDownloadTaskEntity>) {
            tasks = newTasks
            notifyDataSetChanged()
        }

        /**
         * A full rebind is needed so every row shows or hides its checkbox and more button.
         */
        fun setSelectionMode(enabled: Boolean) {
            isSelectionMode = enabled
            notifyDataSetChanged()
        }

        /**
         * Read-only view of the adapter's own mode flag.
         */
        val isInSelectionMode: Boolean get() = isSelectionMode

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_music_completed, parent, false)
            return ViewHolder(view)
        }

        /**
         * The selected state is read from the shared set at bind time. Listeners are set again on
         * each bind so they hold the row's current task.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val task = tasks[position]
            holder.bind(task, selectedIds.contains(task.id), isSelectionMode)

            holder.itemView.setOnClickListener { onItemClick(task) }
            holder.itemView.setOnLongClickListener { onItemLongClick(task, holder.itemView) }
            holder.btnMore.setOnClickListener { onMoreClick(task, holder.btnMore) }
        }

        override fun getItemCount(): Int = tasks.size

        /**
         * Not an inner class; the row's clicks are wired by the adapter in onBindViewHolder.
         */
        class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
            val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
            val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)
            val tvAlbum: TextView = itemView.findViewById(R.id.tv_album)
            val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
            val tvQuality: TextView = itemView.findViewById(R.id.tv_quality)
            val btnMore: ImageButton = itemView.findViewById(R.id.btn_more)

            /**
             * Binds text, the quality pill, the metadata links (active only outside selection
             * mode), the selection look and the cover.
             */
            fun bind(task: MusicDownloadTaskEntity, isSelected: Boolean, isSelectionMode: Boolean) {
                tvSongName.text = task.musicName
                tvAlbum.text = task.albumName
                tvArtist.text = task.artistName
                tvDuration.text = task.duration.toDurationText()
                tvQuality.text = task.brType
                tvQuality.visibility = if (task.brType?.isNotEmpty() == true) View.VISIBLE else View.GONE

                MusicBrType.fromLabel(task.brType)?.let {
                    tvQuality.background = GradientDrawable().apply {
                        cornerRadius = 8f
                        setColor(ContextCompat.getColor(itemView.context, it.colorResId))
                    }
                }
                val musicSource = runCatching { MusicSource.valueOf(task.source) }.getOrNull()
                bindClickableMeta(tvArtist, task.artistId, !isSelectionMode) {
                    if (musicSource != null) {
                        val intent = Intent(itemView.context, ArtistDetailActivity::class.java)
                        val artistIntent = MusicDetailIntents.putArtistExtras(intent, musicSource, task.artistId!!, task.artistName)
                        itemView.context.startActivity(artistIntent)
                    }
                }
                bindClickableMeta(tvAlbum, task.albumId, !isSelectionMode) {
                    if (musicSource != null) {
                        val intent = Intent(itemView.context, AlbumDetailActivity::class.java)
                        val albumIntent = MusicDetailIntents.putAlbumExtras(intent, musicSource, task.albumId!!, task.albumName)
                        itemView.context.startActivity(albumIntent)
                    }
                }

                // 选择模式
                val cbSelect = itemView.findViewById<CheckBox>(R.id.cb_select)
                // The checkbox is visible only in selection mode, and its state mirrors the shared
                // set.
                cbSelect.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
                cbSelect.isChecked = isSelected
                val cardContainer = itemView.findViewById<MaterialCardView>(R.id.card_container)
                // A selected row gets a lighter card and a 2px primary stroke; an unselected row
                // resets both so recycled views do not keep them.
                if (isSelected) {
                    cardContainer.setCardBackgroundColor(itemView.context.getColor(R.color.surface_light))
                    cardContainer.strokeWidth = 2
                    cardContainer.setStrokeColor(itemView.context.getColor(R.color.primary))
                } else {
                    cardContainer.setCardBackgroundColor(itemView.context.getColor(R.color.surface))
                    cardContainer.strokeWidth = 0
                }

                // 选择模式下隐藏更多按钮
                val btnMore = itemView.findViewById<ImageButton>(R.id.btn_more)
                // The more button is hidden while selecting so taps go to the row.
                btnMore.visibility = if (isSelectionMode) View.GONE else View.VISIBLE

                // 封面
                if (!task.coverUrl.isNullOrEmpty()) {
                    // Glide shows the placeholder while loading; rows without a cover URL get the
                    // launcher image directly.
                    Glide.with(itemView.context).load(task.coverUrl).placeholder(R.drawable.ic_launcher_foreground).centerCrop().into(ivCover)
                } else {
                    ivCover.setImageResource(R.drawable.ic_launcher_foreground)
                }
            }
        }
    }
}
