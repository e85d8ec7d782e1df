/*
 * Shows the active music download tasks in a list and lets the user pause, resume or delete them
 * one at a time or all together. Rows come from the repository's active-task flow, which is
 * collected while the view is at least STARTED. Each emission replaces both the fragment's
 * taskList snapshot and the adapter's list. Live progress arrives separately through the
 * DownloadProgressListener callbacks from MusicDownloadManager, and the adapter applies it by task
 * id with payload rebinds. The listener is registered in onViewCreated and removed in
 * onDestroyView, and binding may only be used between onCreateView and onDestroyView.
 */
package com.evdanex.video.ui.music

import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.databinding.FragmentMusicDownloadingBinding
import com.evdanex.video.music.download.DownloadProgressListener
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.utils.toDurationText
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Implements DownloadProgressListener itself so that it can register with the download manager and
 * receive per-task progress and status callbacks.
 */
class MusicDownloadingFragment : Fragment(), DownloadProgressListener {

    private var _binding: FragmentMusicDownloadingBinding? = null
    /**
     * Throws if it is read before onCreateView or after onDestroyView, because _binding is null
     * outside that window.
     */
    private val binding get() = _binding!!

    private lateinit var downloadingAdapter: MusicDownloadingAdapter
    private lateinit var downloadManager: MusicDownloadManager
    private lateinit var downloadRepository: MusicDownloadRepository
    /**
     * Snapshot of the latest flow emission. The batch start button filters it, and onProgress uses
     * it to ignore callbacks for tasks that are not shown.
     */
    private val taskList = mutableListOf<MusicDownloadTaskEntity>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMusicDownloadingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        downloadManager = MusicDownloadManager.getInstance(requireContext())
        // Paired with removeListener in onDestroyView, so callbacks are wanted only while this
        // view and its binding exist.
        downloadManager.addListener(this)

        val database = AppDatabase.getDatabase(requireContext())
        downloadRepository = MusicDownloadRepository(database.musicDownloadTaskDao())

        // The order matters: the adapter must exist before observeDownloadTasks starts, because
        // the collector calls submitList on the lateinit downloadingAdapter.
        setupRecyclerView()
        setupBatchOperations()
        observeDownloadTasks()
    }

    private fun setupRecyclerView() {
        // The row buttons route back to the fragment. The pause/resume choice is made from the
        // task's status, and delete always goes through a confirmation dialog.
        downloadingAdapter = MusicDownloadingAdapter(
            onPauseResumeClick = { task ->
                handlePauseResume(task)
            },
            onDeleteClick = { task ->
                showDeleteDialog(task)
            }
        )

        binding.rvTasks.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = downloadingAdapter
        }
    }

    private fun setupBatchOperations() {
        binding.btnStartAll.setOnClickListener {
            lifecycleScope.launch {
                // The filter and the resumeDownload calls run on the IO dispatcher. The toast runs
                // after withContext returns, back on the launching scope's main thread.
                withContext(Dispatchers.IO) {
                    // Resume paused (5), failed (7) and waiting (1) tasks
                    val pausedTasks = taskList.filter { 
                        it.status == MusicDownloadStatus.PAUSED || 
                        it.status == MusicDownloadStatus.FAILED ||
                        it.status == MusicDownloadStatus.PENDING
                    }
                    // Each matching task is resumed separately by id. If nothing matches, no call
                    // is made but the toast still appears.
                    pausedTasks.forEach { task ->
                        downloadManager.resumeDownload(task.id)
                    }
                }
                Toast.makeText(requireContext(), "已批量开始下载", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnPauseAll.setOnClickListener {
            // The manager pauses everything. The rows change later through onPaused callbacks and
            // new repository emissions, not here.
            downloadManager.pauseAll()
            Toast.makeText(requireContext(), "已批量暂停下载", Toast.LENGTH_SHORT).show()
        }
    }

    private fun observeDownloadTasks() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarts on return, so
            // the list is refreshed from the repository each time.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // With collectLatest, a new emission cancels any unfinished handling of the
                // previous one, so only the newest task list is applied.
                downloadRepository.getActiveTasks().collectLatest { tasks ->
                    taskList.clear()
                    taskList.addAll(tasks)
                    // Passes a copy, so the adapter's list is not the same object the fragment
                    // clears and refills on the next emission.
                    downloadingAdapter.submitList(tasks.toList())

                    updateEmptyView(tasks.isEmpty())
                }
            }
        }
    }

    /**
     * Exactly one of the empty view and the list is visible after each emission.
     */
    private fun updateEmptyView(isEmpty: Boolean) {
        if (isEmpty) {
            binding.emptyView.visibility = View.VISIBLE
            binding.rvTasks.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.rvTasks.visibility = View.VISIBLE
        }
    }

    private fun handlePauseResume(task: MusicDownloadTaskEntity) {
        // For example, a DOWNLOADING task's button pauses it and a FAILED task's button resumes
        // it. COMPLETED, CANCELLED or any other status only shows a toast.
        when (task.status) {
            // Waiting, queued, preparing, downloading
            MusicDownloadStatus.PENDING, MusicDownloadStatus.QUEUED,
            MusicDownloadStatus.PREPARING, MusicDownloadStatus.DOWNLOADING -> {
                downloadManager.pauseDownload(task.id)
            }
            // Paused, failed
            MusicDownloadStatus.PAUSED, MusicDownloadStatus.FAILED -> {
                downloadManager.resumeDownload(task.id)
            }
            else -> {
                Toast.makeText(requireContext(), "当前状态无法操作", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The cancel button passes a null listener, so it just dismisses the dialog without touching
     * the task.
     */
    private fun showDeleteDialog(task: MusicDownloadTaskEntity) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除任务")
            .setMessage("确定要删除《${task.musicName}》的下载任务吗？")
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        // The downloaded file is removed only when localPath is set and the file
                        // exists. After that the manager cancels the task and the repository
                        // deletes its row.
                        task.localPath?.let { path ->
                            val file = File(path)
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                        downloadManager.cancelDownload(task.id)
                        downloadRepository.deleteTask(task.id)
                    }
                    // Runs on the main thread once all the IO work above has finished.
                    Toast.makeText(requireContext(), "已删除任务", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The callback may come from any thread, so the update is moved to Main before reading
     * taskList or touching the adapter. Ids that are not in the current list are dropped.
     */
    override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                val index = taskList.indexOfFirst { it.id == taskId }
                if (index >= 0) {
                    downloadingAdapter.updateProgress(taskId, progress, speed)
                }
            }
        }
    }

    /**
     * Triggers a status payload rebind of the task's row. The row's status text and icon come from
     * the entity currently held in the adapter's list.
     */
    override fun onCompleted(taskId: Long, localPath: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.COMPLETED)
            }
        }
    }

    /**
     * Besides the status rebind, it shows the manager's error text in a short toast.
     */
    override fun onFailed(taskId: Long, error: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.FAILED)
                Toast.makeText(requireContext(), "下载失败: $error", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onPaused(taskId: Long) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.PAUSED)
            }
        }
    }

    override fun onCancelled(taskId: Long) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                downloadingAdapter.updateStatus(taskId, MusicDownloadStatus.CANCELLED)
            }
        }
    }

    /**
     * The listener is removed before the binding is cleared, so later callbacks from the manager
     * no longer reach this fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        downloadManager.removeListener(this)
        _binding = null
    }

    /**
     * Plain RecyclerView.Adapter: full-list replacement through submitList, plus per-row partial
     * rebinds for progress and status events.
     */
    class MusicDownloadingAdapter(
        private val onPauseResumeClick: (MusicDownloadTaskEntity) -> Unit,
        private val onDeleteClick: (MusicDownloadTaskEntity) -> Unit
    ) : RecyclerView.Adapter<MusicDownloadingAdapter.DownloadViewHolder>() {

        private var taskList: List<MusicDownloadTaskEntity> = emptyList()
        /**
         * Live progress and speed are keyed by task id and are not cleared by submitList. Values
         * from callbacks therefore win over the entity's stored progress across repository
         * emissions.
         */
        private val progressMap = mutableMapOf<Long, Int>()
        private val speedMap = mutableMapOf<Long, Long>()

        fun submitList(list: List<MusicDownloadTaskEntity>) {
            taskList = list
            // Rebinds every row without diffing. Progress maps keep their entries, so live values
            // reappear after the refresh.
            notifyDataSetChanged()
        }

        /**
         * Example: updateProgress(42, 37, 2048) stores 37 and 2048 for id 42. If task 42 is in the
         * list, its row rebinds partially and shows 37% and 2.00 KB/s.
         */
        fun updateProgress(taskId: Long, progress: Int, speed: Long) {
            progressMap[taskId] = progress
            speedMap[taskId] = speed
            val index = taskList.indexOfFirst { it.id == taskId }
            if (index >= 0) {
                notifyItemChanged(index, PAYLOAD_PROGRESS)
            }
        }

        fun updateStatus(taskId: Long, status: Int) {
            val index = taskList.indexOfFirst { it.id == taskId }
            if (index >= 0) {
                notifyItemChanged(index, PAYLOAD_STATUS)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(com.evdanex.video.R.layout.item_music_downloading, parent, false)
            return DownloadViewHolder(view)
        }

        override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
            val task = taskList[position]
            // A stored live value overrides task.progress. A missing speed becomes 0, and bind
            // then leaves the speed text blank.
            val progress = progressMap[task.id] ?: task.progress
            val speed = speedMap[task.id] ?: 0L
            holder.bind(task, progress, speed)
        }

        override fun onBindViewHolder(
            holder: DownloadViewHolder, 
            position: Int, 
            payloads: MutableList<Any>
        ) {
            // Any payload, progress or status alike, takes the partial path. An empty payload list
            // falls back to the full bind.
            if (payloads.isNotEmpty()) {
                val task = taskList[position]
                val progress = progressMap[task.id] ?: task.progress
                val speed = speedMap[task.id] ?: 0L
                holder.updatePartial(task, progress, speed)
            } else {
                onBindViewHolder(holder, position)
            }
        }

        override fun getItemCount(): Int = taskList.size

        inner class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivCover: ImageView = itemView.findViewById(com.evdanex.video.R.id.iv_cover)
            private val tvSongName: TextView = itemView.findViewById(com.evdanex.video.R.id.tv_song_name)
            private val tvAlbum: TextView = itemView.findViewById(com.evdanex.video.R.id.tv_album)
            private val tvArtist: TextView = itemView.findViewById(com.evdanex.video.R.id.tv_artist)
            private val tvQuality: TextView = itemView.findViewById(com.evdanex.video.R.id.tv_quality)
            private val tvDuration: TextView = itemView.findViewById(com.evdanex.video.R.id.tv_duration)
            private val progressBar: ProgressBar = itemView.findViewById(com.evdanex.video.R.id.progress_bar)
            private val tvProgress: TextView = itemView.findViewById(com.evdanex.video.R.id.tv_progress)
            private val tvStatus: TextView = itemView.findViewById(com.evdanex.video.R.id.tv_status)
            private val tvSpeed: TextView = itemView.findViewById(com.evdanex.video.R.id.tv_speed)
            private val btnAction: ImageButton = itemView.findViewById(com.evdanex.video.R.id.btn_action)
            private val btnDelete: ImageButton = itemView.findViewById(com.evdanex.video.R.id.btn_delete)

            /**
             * Full bind: sets every text, the quality tag, the cover, the progress, the action
             * icon and both click listeners.
             */
            fun bind(task: MusicDownloadTaskEntity, progress: Int, speed: Long) {
                tvSongName.text = task.musicName
                tvAlbum.text = task.albumName
                tvArtist.text = task.artistName
                tvDuration.text = task.duration.toDurationText()
                
                tvQuality.text = task.brType
                // The quality tag is hidden when brType is null or empty.
                tvQuality.visibility = if (task.brType.isNullOrEmpty()) View.GONE else View.VISIBLE
                
                // The background is replaced only when fromLabel returns a MusicBrType. It is then
                // filled with that type's color and 8-pixel rounded corners.
                val brType = MusicBrType.fromLabel(task.brType)
                if (brType != null) {
                    val background = GradientDrawable().apply {
                        cornerRadius = 8f
                        setColor(ContextCompat.getColor(itemView.context, brType.colorResId))
                    }
                    tvQuality.background = background
                }

                // Glide loads the cover with a placeholder while it arrives. A null or empty URL
                // sets the placeholder image directly instead.
                if (!task.coverUrl.isNullOrEmpty()) {
                    Glide.with(itemView.context)
                        .load(task.coverUrl)
                        .placeholder(com.evdanex.video.R.drawable.ic_launcher_foreground)
                        .centerCrop()
                        .into(ivCover)
                } else {
                    ivCover.setImageResource(com.evdanex.video.R.drawable.ic_launcher_foreground)
                }

                progressBar.progress = progress
                tvProgress.text = "${progress}%"
                tvStatus.text = getStatusText(task.status)
                tvSpeed.text = if (speed > 0) formatSpeed(speed) else ""

                // Active statuses (1-4) show pause, others show play
                val resId = when (task.status) {
                    MusicDownloadStatus.PENDING, MusicDownloadStatus.QUEUED,
                    MusicDownloadStatus.PREPARING, MusicDownloadStatus.DOWNLOADING -> com.evdanex.video.R.drawable.ic_pause
                    MusicDownloadStatus.PAUSED, MusicDownloadStatus.FAILED -> com.evdanex.video.R.drawable.ic_play
                    else -> com.evdanex.video.R.drawable.ic_play
                }
                btnAction.setImageResource(resId)

                // Both listeners capture the task from this full bind, so a click passes the
                // entity as it was at the last full bind.
                btnAction.setOnClickListener { onPauseResumeClick(task) }
                btnDelete.setOnClickListener { onDeleteClick(task) }
            }

            /**
             * Only progress, status text, speed and the action icon change here. Cover, names and
             * click listeners stay as they were at the last full bind.
             */
            fun updatePartial(task: MusicDownloadTaskEntity, progress: Int, speed: Long) {
                progressBar.progress = progress
                tvProgress.text = "${progress}%"
                tvStatus.text = getStatusText(task.status)
                tvSpeed.text = if (speed > 0) formatSpeed(speed) else ""

                val resId = when (task.status) {
                    MusicDownloadStatus.PENDING, MusicDownloadStatus.QUEUED,
                    MusicDownloadStatus.PREPARING, MusicDownloadStatus.DOWNLOADING -> com.evdanex.video.R.drawable.ic_pause
                    MusicDownloadStatus.PAUSED, MusicDownloadStatus.FAILED -> com.evdanex.video.R.drawable.ic_play
                    else -> com.evdanex.video.R.drawable.ic_play
                }
                btnAction.setImageResource(resId)
            }

            /**
             * Maps each MusicDownloadStatus constant to a display label. Any other value gets the
             * fallback label.
             */
            private fun getStatusText(status: Int): String {
                return when (status) {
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
            }

            /**
             * Example: 1,572,864 gives "1.50 MB/s", 2,048 gives "2.00 KB/s" and 512 gives "512
             * B/s". The decimal formatting uses the default locale.
             */
            private fun formatSpeed(speedBytesPerSecond: Long): String {
                return when {
                    speedBytesPerSecond >= 1024 * 1024 -> {
                        "%.2f MB/s".format(speedBytesPerSecond / (1024.0 * 1024))
                    }
                    speedBytesPerSecond >= 1024 -> {
                        "%.2f KB/s".format(speedBytesPerSecond / 1024.0)
                    }
                    else -> {
                        "$speedBytesPerSecond B/s"
                    }
                }
            }
        }

        /**
         * Payload markers passed to notifyItemChanged. onBindViewHolder only checks whether
         * payloads is non-empty, never which marker was sent.
         */
        companion object {
            const val PAYLOAD_PROGRESS = "progress"
            const val PAYLOAD_STATUS = "status"
        }
    }
}
