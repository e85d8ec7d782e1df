/*
 * Shows download tasks grouped per video in a grid, and lets the user open one video's episodes or
 * select several videos to start, pause or delete together. loadDownloadTasks collects the DAO's
 * full task flow while the view is started, and each emission goes through processAndDisplayTasks.
 * That method skips near-identical updates, folds tasks by vodId into DownloadVodInfo rows with
 * counts, progress and one status code, then sorts them and submits them to the adapter on the
 * main thread. Batch actions read each video's tasks once on IO and send one start or cancel
 * intent per task to DownloadService; deletion also removes files and rows. isSelectionMode,
 * mirrored into the adapter, decides whether a tap opens details or toggles selection.
 */
package com.evdanex.video.ui.download

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.databinding.FragmentDownloadBinding
import com.evdanex.video.service.DownloadService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

class DownloadFragment : Fragment() {

    private var _binding: FragmentDownloadBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: DownloadVodAdapter
    private lateinit var downloadSettings: DownloadSettings

    /**
     * Replaced wholesale by each full rebuild in processAndDisplayTasks and cleared when no tasks
     * remain; the adapter always receives a copy, not this list.
     */
    private var vodList = mutableListOf<DownloadVodInfo>()
    /**
     * Kept in step with adapter.setSelectionMode by enterSelectionMode and exitSelectionMode; the
     * item click lambdas read it to choose between selecting and navigating.
     */
    private var isSelectionMode = false

    // 上次收到的任务列表，用于判断任务是否有变化
    private var pendingTasks: List<DownloadTaskEntity>? = null
    /**
     * Set only when an update is actually rendered, so the 500 ms throttle window is measured from
     * the last rendered list.
     */
    private var lastUpdateTime = 0L
    private val UPDATE_INTERVAL_MS = 500L // 限制最小更新间隔，避免频繁刷新

    /**
     * Assigned in onViewCreated; every DAO call here assumes that has already happened.
     */
    internal lateinit var database: AppDatabase

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDownloadBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        database = AppDatabase.getDatabase(requireContext())
        downloadSettings = DownloadSettings(requireContext())

        setupRecyclerView()
        setupToolbar()
        setupBatchOperations()
        loadDownloadTasks()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 旋转屏幕时Config改变，列数根据当前屏幕方向自动适配
        val newSpan = resources.getInteger(R.integer.grid_span_favorite)
        (binding.rvDownloads.layoutManager as? GridLayoutManager)?.spanCount = newSpan
    }

    private fun setupToolbar() {
        // 批量管理入口
        binding.btnBatchMode.setOnClickListener {
            enterSelectionMode()
        }
    }

    private fun setupRecyclerView() {
        adapter = DownloadVodAdapter(
            onItemClick = { vodInfo ->
                if (isSelectionMode) {
                    adapter.toggleSelection(vodInfo.vodId)
                } else {
                    // 跳转到详情页
                    val intent = Intent(requireContext(), DownloadTaskDetailActivity::class.java)
                    intent.putExtra("vod_id", vodInfo.vodId)
                    intent.putExtra("vod_name", vodInfo.vodName)
                    intent.putExtra("vod_pic", vodInfo.vodPic)
                    startActivity(intent)
                }
            },
            onItemLongClick = { vodInfo ->
                if (!isSelectionMode) {
                    enterSelectionMode()
                    adapter.toggleSelection(vodInfo.vodId)
                }
                true
            },
            onSelectionChanged = { selectedItems ->
                val selectedCount = selectedItems.size
                binding.btnDeleteSelected.isEnabled = selectedCount > 0
                binding.btnStartSelected.isEnabled = selectedCount > 0
                binding.btnPauseSelected.isEnabled = selectedCount > 0
            }
        )
        binding.rvDownloads.apply {
            layoutManager = GridLayoutManager(requireContext(), resources.getInteger(R.integer.grid_span_favorite))
            adapter = this@DownloadFragment.adapter
        }
    }

    private fun setupBatchOperations() {
        // 全选
        binding.btnSelectAll.setOnClickListener {
            adapter.selectAll()
        }
        // 反选
        binding.btnSelectInverse.setOnClickListener {
            adapter.selectInverse()
        }
        // 批量开始
        binding.btnStartSelected.setOnClickListener {
            // The adapter's selection holds vodIds, so each batch action works on whole videos
            // rather than single episodes.
            val selected = adapter.getSelectedItems()
            if (selected.isNotEmpty()) {
                batchStartDownload(selected)
            }
        }
        // 批量暂停
        binding.btnPauseSelected.setOnClickListener {
            val selected = adapter.getSelectedItems()
            if (selected.isNotEmpty()) {
                batchPauseDownload(selected)
            }
        }
        // 批量删除
        binding.btnDeleteSelected.setOnClickListener {
            val selected = adapter.getSelectedItems()
            if (selected.isNotEmpty()) {
                showBatchDeleteDialog(selected)
            }
        }

        binding.btnCancelBatch.setOnClickListener {
            exitSelectionMode()
        }
    }

    private fun batchStartDownload(vodIds: Set<Int>) {
        // With the Wi-Fi-only setting on and no Wi-Fi transport, the whole batch is refused before
        // any task is read.
        if (downloadSettings.isWifiOnlyDownload && !isWifiConnected()) {
            Toast.makeText(
                requireContext(),
                "当前非WIFI网络，已开启仅WIFI下载设置",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        lifecycleScope.launch {
            var count = 0
            // 后台IO线程执行数据库操作，避免阻塞UI
            withContext(Dispatchers.IO) {
                for (vodId in vodIds) {
                    // first() takes one snapshot of the video's tasks rather than keeping the flow
                    // open.
                    val tasks = database.downloadTaskDao().getByVodId(vodId).first()
                    for (task in tasks) {
                        // Completed episodes are left alone and not counted; every other status,
                        // including failed or already downloading, gets a fresh start intent. For
                        // example, 3 tasks with 1 completed send 2 intents and report 2.
                        if (task.status != DownloadStatus.COMPLETED) {
                            startDownloadService(task)
                            count++
                        }
                    }
                }
            }
            Toast.makeText(
                requireContext(),
                "已批量开始 $count 个下载任务",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun batchPauseDownload(vodIds: Set<Int>) {
        lifecycleScope.launch {
            var count = 0
            // 后台IO线程执行数据库操作，避免阻塞UI
            withContext(Dispatchers.IO) {
                for (vodId in vodIds) {
                    val tasks = database.downloadTaskDao().getByVodId(vodId).first()
                    for (task in tasks) {
                        // Cancel intents go only to tasks that are not completed; the toast
                        // reports how many were sent, not how many were actually running.
                        if (task.status != DownloadStatus.COMPLETED) {
                            cancelDownloadService(task.id)
                            count++
                        }
                    }
                }
            }
            Toast.makeText(
                requireContext(),
                "已批量暂停 $count 个下载任务",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Sends one start intent per call; the service receives the task id, the episode URL under the
     * m3u8 key, and the names and ids it needs for display.
     */
    fun startDownloadService(task: DownloadTaskEntity) {
        val intent = Intent(requireContext(), DownloadService::class.java).apply {
            action = "action_start_download"
            putExtra("extra_task_id", task.id)
            putExtra("extra_m3u8_url", task.episodeUrl)
            putExtra("extra_vod_name", task.vodName)
            putExtra("extra_vod_pic", task.vodPic)
            putExtra("extra_episode_name", task.episodeName)
            putExtra("extra_vod_id", task.vodId)
        }
        requireContext().startService(intent)
    }

    internal fun startDownloadOnMain(task: DownloadTaskEntity) = StartDownloadBlock(this, task).run()

    /**
     * Only the task id travels with the cancel intent, so the service must identify the task from
     * the id alone.
     */
    fun cancelDownloadService(taskId: Long) {
        val intent = Intent(requireContext(), DownloadService::class.java).apply {
            action = "action_cancel_download"
            putExtra("extra_task_id", taskId)
        }
        requireContext().startService(intent)
    }

    private fun isWifiConnected(): Boolean {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and above the active network's capabilities decide; a missing network or
        // missing capabilities count as not Wi-Fi.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            // Before API 23 the deprecated NetworkInfo must exist, be of Wi-Fi type and be
            // connected.
            networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected
        }
    }

    private fun enterSelectionMode() {
        isSelectionMode = true
        adapter.setSelectionMode(true)
        binding.toolbar.visibility = View.GONE
        binding.batchOperationBar.visibility = View.VISIBLE
        // Only the delete button is reset here; start and pause keep their last state until
        // onSelectionChanged next fires.
        binding.btnDeleteSelected.isEnabled = false
    }

    private fun exitSelectionMode() {
        isSelectionMode = false
        adapter.setSelectionMode(false)
        binding.toolbar.visibility = View.VISIBLE
        // The adapter's selection is not cleared here; that depends on setSelectionMode(false).
        binding.batchOperationBar.visibility = View.GONE
    }

    private fun loadDownloadTasks() {
        // 生命周期安全：使用repeatOnLifecycle(STARTED)，只在可见时收集
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on return, so a
            // fresh DAO emission arrives after every resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                database.downloadTaskDao().getAll().collect { tasks ->
                    processAndDisplayTasks(tasks)
                }
            }
        }
    }

    suspend fun processAndDisplayTasks(tasks: List<DownloadTaskEntity>) {
        // 限制频繁更新：相同任务列表且最小更新间隔内，跳过处理
        val now = System.currentTimeMillis()
        // An update is skipped only if under 500 ms have passed since the last render, the
        // previous list has the same size, and every task id matches one with the same status and
        // less than 5 points of progress change. For example, rendered at 1000 ms, a list at 1300
        // ms whose only change is 40 to 43 is skipped; 40 to 45 or any status change is not.
        val shouldSkip = now - lastUpdateTime < UPDATE_INTERVAL_MS && pendingTasks != null &&
                pendingTasks?.size == tasks.size &&
                pendingTasks!!.associateBy { it.id }.let { map ->
                    tasks.all { task ->
                        val old = map[task.id]
                        old != null && old.status == task.status && abs(old.progress - task.progress) < 5
                    }
                }

        // Stored even when skipped, so the next comparison is against the latest received list;
        // slow progress can therefore keep being skipped until 500 ms pass.
        pendingTasks = tasks.toList()
        if (shouldSkip) return
        lastUpdateTime = now

        // An empty task list clears the grid, shows the empty view and leaves selection mode,
        // since nothing remains to select.
        if (tasks.isEmpty()) {
            vodList.clear()
            withContext(Dispatchers.Main) {
                adapter.submitList(emptyList())
                updateEmptyView(true)
                exitSelectionMode()
            }
            return
        }

        // 按视频ID分组
        val groupedByVodId = tasks.groupBy { it.vodId }

        // 构建VOD列表
        val list = mutableListOf<DownloadVodInfo>()
        for ((vodId, episodeTasks) in groupedByVodId) {
            // groupBy never produces empty groups, so this guard does not fire in practice; name
            // and cover come from the first task of each group.
            val firstTask = episodeTasks.firstOrNull() ?: continue
            val total = episodeTasks.size
            val completed = episodeTasks.count { it.status == DownloadStatus.COMPLETED }
            val playedCount = episodeTasks.count { it.played }
            // Merging counts both as downloading and in merging, so one merging episode raises
            // both counters.
            val downloading = episodeTasks.count {
                it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.PREPARING ||
                    it.status == DownloadStatus.MERGING
            }
            val merging = episodeTasks.count { it.status == DownloadStatus.MERGING }
            val waiting = episodeTasks.count { it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.PENDING }
            val waitingNetwork = episodeTasks.count { it.status == DownloadStatus.WAITING_NETWORK }
            val waitingWifi = episodeTasks.count { it.status == DownloadStatus.WAITING_WIFI }
            val paused = episodeTasks.count { it.status == DownloadStatus.PAUSED }
            val failed = episodeTasks.count { it.status == DownloadStatus.FAILED }
            // Every episode counts equally. For example, progresses 100, 50 and 0 give 150 / 3 =
            // 50.
            val averageProgress = if (total > 0) {
                episodeTasks.sumOf { it.progress } / total
            } else 0

            // 当前进度：状态为11的剧集中的最大进度
            val currentProgress = episodeTasks.filter { it.status == DownloadStatus.MERGING }
                .maxOfOrNull { it.progress } ?: 0

            // 确定总体状态
            val overallStatus = when {
                failed > 0 -> 2
                completed == total -> 1
                merging > 0 -> 7
                downloading > 0 -> 0
                waitingNetwork > 0 -> 5
                waiting > 0 -> 6
                waitingWifi > 0 -> 4
                paused > 0 -> 3
                else -> 0
            }

            list.add(
                DownloadVodInfo(
                    vodId = vodId,
                    vodName = firstTask.vodName,
                    vodPic = firstTask.vodPic,
                    totalEpisodes = total,
                    downloadedEpisodes = completed,
                    downloadingEpisodes = downloading,
                    failedEpisodes = failed,
                    overallProgress = averageProgress,
                    mergingProgress = currentProgress,
                    status = overallStatus,
                    playedEpisodes = playedCount
                )
            )
        }

        // 排序：正在下载 > 失败 > 暂停 > 完成 > 待下载
        list.sortWith(
            compareByDescending<DownloadVodInfo> {
                // Statuses not listed here rank 0, level with pending, so their order among
                // themselves depends only on progress.
                when (it.status) {
                    DownloadVodInfo.STATUS_DOWNLOADING -> 4
                    DownloadVodInfo.STATUS_FAILED -> 3
                    DownloadVodInfo.STATUS_PAUSED -> 2
                    DownloadVodInfo.STATUS_COMPLETED -> 1
                    DownloadVodInfo.STATUS_PENDING -> 0
                    else -> 0
                }
            }.thenByDescending { it.overallProgress } // 相同状态按平均进度降序
        )

        vodList = list

        // The DAO flow may deliver on a background thread, so adapter and view updates are
        // switched to Main.
        withContext(Dispatchers.Main) {
            adapter.submitList(vodList.toList())
            updateEmptyView(vodList.isEmpty())
        }
    }

    private fun updateEmptyView(isEmpty: Boolean) {
        if (isEmpty) {
            binding.emptyView.visibility = View.VISIBLE
            binding.rvDownloads.visibility = View.GONE
            // The batch bar is hidden on empty but not shown again on non-empty; its visibility
            // otherwise follows selection mode.
            binding.batchOperationBar.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.rvDownloads.visibility = View.VISIBLE
        }
    }

    /**
     * Deletes every episode of one video after confirmation, going through the same path as batch
     * delete.
     */
    private fun showDeleteDialog(vodInfo: DownloadVodInfo) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除下载")
            .setMessage("确定要删除《${vodInfo.vodName}》的全部剧集吗？（共${vodInfo.totalEpisodes}集）")
            .setPositiveButton("删除") { _, _ ->
                deleteDownload(setOf(vodInfo.vodId))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showBatchDeleteDialog(vodIds: Set<Int>) {
        AlertDialog.Builder(requireContext())
            .setTitle("批量删除")
            .setMessage("确定要删除选中的 ${vodIds.size} 个影片的所有下载内容吗？")
            .setPositiveButton("删除") { _, _ ->
                deleteDownload(vodIds)
                // Runs as soon as the deletion coroutine is launched, not after it finishes.
                exitSelectionMode()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun deleteDownload(vodIds: Set<Int>) {
        // Launched in the fragment's lifecycleScope rather than the view's, so it runs on after
        // the view is destroyed but not after the fragment is destroyed.
        lifecycleScope.launch {
            // 后台IO线程执行数据库删除操作，避免阻塞UI
            withContext(Dispatchers.IO) {
                for (vodId in vodIds) {
                    val tasks = database.downloadTaskDao().getByVodId(vodId).first()
                    for (task in tasks) {
                        // Cancel intents are sent for every task, completed ones included, before
                        // its files are removed.
                        cancelDownloadService(task.id)
                    }
                    tasks.forEach { task ->
                        task.localPath?.let { File(it).delete() }
                        // The single output file is deleted, while the temporary directory is
                        // deleted recursively with its contents.
                        task.tempDirPath?.let { File(it).deleteRecursively() }
                    }
                    // Rows are removed last, after file cleanup, and the getAll flow then emits
                    // the shorter list.
                    database.downloadTaskDao().deleteByVodId(vodId)
                }
            }
            Toast.makeText(
                requireContext(),
                "已删除 ${vodIds.size} 个影片",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference lets the view hierarchy be released; any later binding access
        // throws.
        _binding = null
    }
}
