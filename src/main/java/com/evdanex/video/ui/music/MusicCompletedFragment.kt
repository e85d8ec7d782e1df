/*
 * Shows downloaded music tasks that the repository reports as completed, and lets the user play,
 * delete or share each one. Data flows from loadCompletedTasks, which collects the repository flow
 * into allTasks. From there updateDisplayedTasks sorts by currentGroupMode, hands the result to
 * the adapter and toggles the empty view. Row taps call back into playMusic or showItemMenu; the
 * menu then leads to showDeleteDialog and deleteTask, or to shareMusic. onViewCreated must create
 * the repository, player and adapter before loading starts, because every emission touches the
 * adapter.
 */
package com.evdanex.video.ui.music

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.databinding.FragmentMusicCompletedBinding
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.utils.toDurationText
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 已完成页面
 * 显示已下载完成的音乐列表，支持分组浏览、播放、删除、分享
 */
class MusicCompletedFragment : Fragment() {

    /**
     * Holds the binding only while the view exists; it is null before onCreateView and after
     * onDestroyView.
     */
    private var _binding: FragmentMusicCompletedBinding? = null
    /**
     * Throws if read outside the view lifetime, so callers must only run while the view is alive.
     */
    private val binding get() = _binding!!

    private lateinit var repository: MusicDownloadRepository
    private lateinit var playerManager: MusicPlayerManager
    private lateinit var adapter: MusicCompletedAdapter

    /**
     * The latest list emitted by the completed-task flow, kept so a tab change can re-sort it
     * without querying again.
     */
    private var allTasks: List<MusicDownloadTaskEntity> = emptyList()

    // 当前分组模式
    enum class GroupMode {
        BY_ARTIST,  // 按歌手分组
        BY_ALBUM,   // 按专辑分组
        ALL         // 全部显示
    }

    /**
     * Starts as ALL, which lists the newest tasks first until a tab is selected.
     */
    private var currentGroupMode = GroupMode.ALL

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMusicCompletedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val database = AppDatabase.getDatabase(requireContext())
        repository = MusicDownloadRepository(database.musicDownloadTaskDao())
        playerManager = MusicPlayerManager.getInstance(requireContext())

        // Must run before loadCompletedTasks, since the first emission calls adapter.submitList on
        // the lateinit adapter.
        setupRecyclerView()
        setupTabLayout()
        loadCompletedTasks()
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        adapter = MusicCompletedAdapter(
            onItemClick = { task -> playMusic(task) },
            onItemLongClick = { task, view -> showItemMenu(task, view); true },
            onMoreClick = { task, view -> showItemMenu(task, view) }
        )
        binding.rvSongs.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@MusicCompletedFragment.adapter
        }
    }

    /**
     * 设置分组标签
     */
    private fun setupTabLayout() {
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab 0 maps to artist order and tab 1 to album order; a null tab or any other
                // position falls back to ALL.
                currentGroupMode = when (tab?.position) {
                    0 -> GroupMode.BY_ARTIST
                    1 -> GroupMode.BY_ALBUM
                    else -> GroupMode.ALL
                }
                updateDisplayedTasks()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * 加载已完成任务
     */
    private fun loadCompletedTasks() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED; it is cancelled on stop and
            // the flow is collected again on restart, so bindings are not updated while the view
            // is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                repository.getCompletedTasks().collect { tasks ->
                    allTasks = tasks
                    updateDisplayedTasks()
                }
            }
        }
    }

    /**
     * 根据当前分组模式更新显示
     */
    private fun updateDisplayedTasks() {
        // The artist and album modes only sort and add no headers; sortedBy is stable, so rows
        // with equal names keep the flow's order.
        val displayedTasks = when (currentGroupMode) {
            GroupMode.BY_ARTIST -> allTasks.sortedBy { it.artistName }
            GroupMode.BY_ALBUM -> allTasks.sortedBy { it.albumName }
            // Newest first: createTime values 100, 300, 200 are shown as 300, 200, 100.
            GroupMode.ALL -> allTasks.sortedByDescending { it.createTime }
        }
        adapter.submitList(displayedTasks)
        updateEmptyView(displayedTasks.isEmpty())
    }

    /**
     * 更新空视图
     */
    private fun updateEmptyView(isEmpty: Boolean) {
        // The list and the empty view are swapped so that exactly one of them is visible.
        if (isEmpty) {
            binding.emptyView.visibility = View.VISIBLE
            binding.rvSongs.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.rvSongs.visibility = View.VISIBLE
        }
    }

    /**
     * 播放音乐
     * 将本地文件路径转换为 Music 模型后通过 MusicPlayerManager 播放
     */
    private fun playMusic(task: MusicDownloadTaskEntity) {
        val localPath = task.localPath
        // Stops with a toast when the path is null or the file has been removed, so the player is
        // never handed a missing file.
        if (localPath == null || !File(localPath).exists()) {
            Toast.makeText(requireContext(), "本地文件不存在", Toast.LENGTH_SHORT).show()
            return
        }

        // 将 Entity 转换为 Music 模型，播放地址指向本地文件路径
        val music = Music(
            task.musicId,
            task.musicName,
            task.artistName,
            task.albumName,
            "",
            coverUrl = task.coverUrl ?: "",
            duration = 0,
            source = task.source?.let {
                // Matches case-insensitively: "netease" gives NETEASE, while any other value, such
                // as "qq", and a null source both give KUWO.
                if (it.uppercase() == "NETEASE") MusicSource.NETEASE
                else MusicSource.KUWO
            } ?: MusicSource.KUWO,
            brTypes = listOf(MusicBrType.fromLabel(task.brType)
                ?: MusicBrType.MP3_320),
            originalData = mapOf("urls" to mapOf(
                task.brType to localPath
            ))
        )

        // Plays a model whose url map holds a single entry, keyed by the task's brType label and
        // pointing at the local path; brTypes falls back to MP3_320 when fromLabel returns null.
        playerManager.play(music)

        // 如果有歌词，也设置上
        val lyric = task.lyric
        // The lyric is set only when the task has one and only after play has been called;
        // otherwise none is set here.
        if (lyric != null) {
            playerManager.setLyric(lyric)
        }

        // The artist is appended as "-artist" only when it is not blank, so a task with no artist
        // shows just the title.
        Toast.makeText(
            requireContext(),
            "正在播放《${task.musicName}》${if (task.artistName.isNotBlank()) "-${task.artistName}" else ""}",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * 显示条目操作菜单
     */
    private fun showItemMenu(task: MusicDownloadTaskEntity, anchorView: View) {
        val popup = PopupMenu(requireContext(), anchorView)
        // Item ids 1 and 2 are matched in the click listener below; the order values put Delete
        // above Share.
        popup.menu.add(0, 1, 0, "删除")
        popup.menu.add(0, 2, 1, "分享")

        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                1 -> showDeleteDialog(task)
                2 -> shareMusic(task)
            }
            // Returns true for every item, so the click counts as handled even when no id matches.
            true
        }
        popup.show()
    }

    /**
     * 显示删除确认弹窗
     */
    private fun showDeleteDialog(task: MusicDownloadTaskEntity) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除歌曲")
            .setMessage("确定要删除《${task.musicName}》吗？\n同时会删除本地文件。")
            .setPositiveButton("删除") { _, _ ->
                deleteTask(task)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 删除任务
     * - 删除本地文件
     * - 删除数据库记录
     */
    private fun deleteTask(task: MusicDownloadTaskEntity) {
        // Runs in the view's lifecycle scope, so the work is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            // The file and database deletions run on the IO dispatcher to keep the main thread
            // free.
            withContext(Dispatchers.IO) {
                // 删除本地文件
                task.localPath?.let { path ->
                    val file = File(path)
                    if (file.exists()) {
                        // The result of delete is ignored; the database record is removed even if
                        // the file could not be deleted.
                        file.delete()
                    }
                }
                // 删除数据库记录
                repository.deleteTask(task)
            }
            // Runs back on the main thread once both deletions have finished.
            Toast.makeText(requireContext(), "已删除: ${task.musicName}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 分享音乐（系统分享）
     */
    private fun shareMusic(task: MusicDownloadTaskEntity) {
        val localPath = task.localPath
        // Same guard as in playMusic: a missing path or file shows a toast instead of building a
        // URI.
        if (localPath == null || !File(localPath).exists()) {
            Toast.makeText(requireContext(), "本地文件不存在", Toast.LENGTH_SHORT).show()
            return
        }

        val file = File(localPath)
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // one of its configured paths; otherwise getUriForFile throws IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            file
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/*"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            putExtra(Intent.EXTRA_SUBJECT, task.musicName)
            putExtra(Intent.EXTRA_TEXT, "${task.musicName} - ${task.artistName}")
            // Lets the receiving app read the content URI without being given any file path.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(Intent.createChooser(shareIntent, "分享音乐"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold a destroyed view.
        _binding = null
    }

    /**
     * 已完成歌曲列表适配器
     */
    class MusicCompletedAdapter(
        private val onItemClick: (MusicDownloadTaskEntity) -> Unit,
        private val onItemLongClick: (MusicDownloadTaskEntity, View) -> Boolean,
        private val onMoreClick: (MusicDownloadTaskEntity, View) -> Unit
    ) : RecyclerView.Adapter<MusicCompletedAdapter.ViewHolder>() {

        /**
         * Keeps the list reference passed to submitList; positions index into it directly.
         */
        private var tasks: List<MusicDownloadTaskEntity> = emptyList()

        fun submitList(list: List<MusicDownloadTaskEntity>) {
            tasks = list
            // Redraws every row and does no diffing, so each sort or emission rebinds the whole
            // list.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_music_completed, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val task = tasks[position]
            holder.bind(task)

            // Listeners are set again on every bind so they capture this position's task, which
            // keeps recycled holders from acting on an earlier item.
            holder.itemView.setOnClickListener { onItemClick(task) }
            // Returns the callback's result; the fragment's callback returns true, which consumes
            // the long press.
            holder.itemView.setOnLongClickListener { onItemLongClick(task, holder.itemView) }
            holder.btnMore.setOnClickListener { onMoreClick(task, holder.btnMore) }
        }

        override fun getItemCount(): Int = tasks.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
            val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
            val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)
            val tvAlbum: TextView = itemView.findViewById(R.id.tv_album)
            val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
            val btnMore: ImageButton = itemView.findViewById(R.id.btn_more)

            fun bind(task: MusicDownloadTaskEntity) {
                tvSongName.text = task.musicName
                tvArtist.text = task.artistName
                tvAlbum.text = task.albumName
                tvDuration.text = task.duration.toDurationText()

                // Loads the cover through Glide with a placeholder when a URL exists.
                if (!task.coverUrl.isNullOrEmpty()) {
                    Glide.with(itemView.context)
                        .load(task.coverUrl)
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .centerCrop()
                        .into(ivCover)
                } else {
                    // Without a URL the placeholder is set directly, so a recycled row does not
                    // keep another song's cover.
                    ivCover.setImageResource(R.drawable.ic_launcher_foreground)
                }
            }
        }
    }
}
