/*
 * Shows download tasks grouped by title in a five-column TV grid, with a selection mode for batch
 * start, pause and delete. onViewCreated gets the database and settings, binds the views, builds
 * the adapter, wires the buttons and then collects every task from the DAO while the view is at
 * least STARTED. Each emission goes through processAndDisplayTasks, which throttles small progress
 * changes, groups tasks by vodId, works out one status per title and submits the result to the
 * adapter. The batch actions take one snapshot of each selected title's tasks on the IO dispatcher
 * and send start or cancel intents to DownloadService; delete also removes files and rows.
 * isSelectionMode, pendingTasks and lastUpdateTime are state shared between these paths, and the
 * adapter must exist before the buttons or the collector touch it.
 */
package com.evdanex.video.ui.tv.fragment

import android.app.AlertDialog
import android.content.Intent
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
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.service.DownloadService
import com.evdanex.video.ui.download.DownloadTaskDetailActivity
import com.evdanex.video.ui.download.DownloadVodAdapter
import com.evdanex.video.ui.download.DownloadVodInfo
import kotlin.math.abs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV端下载管理Fragment
 * 按影片分组显示下载任务，点击影片进入详情页
 */
class TvDownloadFragment : Fragment() {

    /**
     * Assigned in onViewCreated and read by the collector and every batch action, so none of them
     * may run before the view is created.
     */
    internal lateinit var database: AppDatabase
    private lateinit var downloadSettings: DownloadSettings

    private lateinit var rvDownloads: androidx.recyclerview.widget.RecyclerView
    private lateinit var emptyView: View
    /**
     * Minimum gap between grid refreshes when a change is not significant; progress ticks arriving
     * within 500 ms of the last refresh are dropped.
     */
    private val UPDATE_INTERVAL_MS = 500L
    /**
     * Last task list received, kept even when it was not displayed, and compared with the next
     * emission; null until the first emission, which forces a refresh.
     */
    private var pendingTasks: List<DownloadTaskEntity>? = null
    /**
     * Time of the last real refresh; starting at 0 makes the first time difference far larger than
     * the interval.
     */
    private var lastUpdateTime: Long = 0

    private lateinit var btnBatchMode: View
    private lateinit var batchOperationBar: View
    private lateinit var btnSelectAll: View
    private lateinit var btnSelectInverse: View
    private lateinit var btnStartSelected: View
    private lateinit var btnPauseSelected: View
    private lateinit var btnDeleteSelected: View
    private lateinit var btnCancelBatch: View

    private lateinit var adapter: DownloadVodAdapter

    /**
     * Grouped titles last submitted to the adapter; replaced as a whole on each refresh.
     */
    private var vodList = mutableListOf<DownloadVodInfo>()

    /**
     * Decides whether a click toggles selection or opens the detail screen; changed only by
     * enterSelectionMode and exitSelectionMode.
     */
    private var isSelectionMode = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tv_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        database = AppDatabase.getDatabase(requireContext())
        downloadSettings = DownloadSettings(requireContext())

        initViews(view)
        setupRecyclerView()
        setupBatchOperations()
        // Runs last because the collector writes to the adapter and the views set up by the calls
        // above.
        loadDownloadTasks()
    }

    private fun initViews(view: View) {
        btnBatchMode = view.findViewById(R.id.btn_batch_mode)
        batchOperationBar = view.findViewById(R.id.batch_operation_bar)
        btnSelectAll = view.findViewById(R.id.btn_select_all)
        btnSelectInverse = view.findViewById(R.id.btn_select_inverse)
        btnStartSelected = view.findViewById(R.id.btn_start_selected)
        btnPauseSelected = view.findViewById(R.id.btn_pause_selected)
        btnDeleteSelected = view.findViewById(R.id.btn_delete_selected)
        btnCancelBatch = view.findViewById(R.id.btn_cancel_batch)

        rvDownloads = view.findViewById(R.id.rv_downloads)
        emptyView = view.findViewById(R.id.empty_view)
    }

    private fun setupRecyclerView() {
        // The callbacks refer to adapter themselves; they only fire after this assignment has
        // finished, so the lateinit is already set.
        adapter = DownloadVodAdapter(
            onItemClick = { vodInfo ->
                if (isSelectionMode) {
                    adapter.toggleSelection(vodInfo.vodId)
                } else {
                    // The detail screen is given the title id, name and cover under these extra
                    // keys; the receiving activity must read the same keys.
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
                val hasSelection = selectedItems.isNotEmpty()
                btnDeleteSelected.isEnabled = hasSelection
                btnStartSelected.isEnabled = hasSelection
                btnPauseSelected.isEnabled = hasSelection
            }
        )

        // Fixed at five columns.
        val layoutManager = GridLayoutManager(requireContext(), 5)
        rvDownloads.layoutManager = layoutManager
        rvDownloads.adapter = adapter
    }

    /**
     * Each action reads the adapter's current selection of vodIds and ignores an empty set; delete
     * asks for confirmation, while start and pause act at once.
     */
    private fun setupBatchOperations() {
        btnBatchMode.setOnClickListener {
            enterSelectionMode()
        }

        btnSelectAll.setOnClickListener {
            adapter.selectAll()
        }

        btnSelectInverse.setOnClickListener {
            adapter.selectInverse()
        }

        btnStartSelected.setOnClickListener {
            val selectedIds = adapter.getSelectedItems()
            if (selectedIds.isNotEmpty()) {
                batchStartDownload(selectedIds)
            }
        }

        btnPauseSelected.setOnClickListener {
            val selectedIds = adapter.getSelectedItems()
            if (selectedIds.isNotEmpty()) {
                batchPauseDownload(selectedIds)
            }
        }

        btnDeleteSelected.setOnClickListener {
            val selectedIds = adapter.getSelectedItems()
            if (selectedIds.isNotEmpty()) {
                showBatchDeleteDialog(selectedIds)
            }
        }

        btnCancelBatch.setOnClickListener {
            exitSelectionMode()
        }
    }

    private fun batchStartDownload(vodIds: Set<Int>) {
        // Checked before any database work: with the Wi-Fi-only setting on and no Wi-Fi transport,
        // nothing is started and the count toast is not shown.
        if (downloadSettings.isWifiOnlyDownload && !isWifiConnected()) {
            Toast.makeText(requireContext(), "当前非WIFI网络，已开启仅WIFI下载设置", Toast.LENGTH_LONG).show()
            return
        }

        // count is increased inside the IO block, and the toast runs after withContext returns.
        // Example: two titles holding three paused episodes and one completed one give a toast of
        // 3.
        lifecycleScope.launch {
            var count = 0
            withContext(Dispatchers.IO) {
                for (vodId in vodIds) {
                    // first() takes a single snapshot of the title's tasks rather than following
                    // later changes.
                    val tasks = database.downloadTaskDao().getByVodId(vodId).first()
                    for (task in tasks) {
                        // Restarts only tasks that are paused, failed, or waiting for the network
                        // or for Wi-Fi. Other tasks are left alone and not counted.
                        if (task.status == DownloadStatus.PAUSED || task.status == DownloadStatus.FAILED ||
                            task.status == DownloadStatus.WAITING_NETWORK || task.status == DownloadStatus.WAITING_WIFI
                        ) {
                            startDownloadService(task)
                            count++
                        }
                    }
                }
            }
            Toast.makeText(requireContext(), "已批量开始 $count 个下载任务", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends a cancel intent only for tasks in a pending, queued, preparing, downloading or merging
     * state; paused, failed, waiting and completed tasks are left alone and not counted.
     */
    private fun batchPauseDownload(vodIds: Set<Int>) {
        lifecycleScope.launch {
            var count = 0
            withContext(Dispatchers.IO) {
                for (vodId in vodIds) {
                    val tasks = database.downloadTaskDao().getByVodId(vodId).first()
                    for (task in tasks) {
                        if (task.status == DownloadStatus.PENDING || task.status == DownloadStatus.QUEUED ||
                            task.status == DownloadStatus.PREPARING || task.status == DownloadStatus.DOWNLOADING ||
                            task.status == DownloadStatus.MERGING
                        ) {
                            cancelDownloadService(task.id)
                            count++
                        }
                    }
                }
            }
            Toast.makeText(requireContext(), "已批量暂停 $count 个下载任务", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Carries everything the service needs to start the task; the episode URL travels under the
     * m3u8 key.
     */
    internal fun startDownloadService(task: DownloadTaskEntity) {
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

    /**
     * Delegates to cancelDownloadService with the task id; deleteDownload uses it to stop active
     * tasks.
     */
    internal fun stopActiveDownload(task: DownloadTaskEntity) = cancelDownloadService(task.id)

    /**
     * The cancel intent carries only the task id, so the service has to find the rest itself.
     */
    internal fun cancelDownloadService(taskId: Long) {
        val intent = Intent(requireContext(), DownloadService::class.java).apply {
            action = "action_cancel_download"
            putExtra("extra_task_id", taskId)
        }
        requireContext().startService(intent)
    }

    /**
     * On API 23 and above it checks the active network's capabilities for a Wi-Fi transport and
     * returns false when there is no active network or no capabilities; older versions use
     * NetworkInfo and also require it to be connected.
     */
    private fun isWifiConnected(): Boolean {
        val connectivityManager = requireContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected
        }
    }

    /**
     * Swaps the batch button for the operation bar and disables delete until onSelectionChanged
     * reports a selection.
     */
    private fun enterSelectionMode() {
        isSelectionMode = true
        adapter.setSelectionMode(true)
        btnBatchMode.visibility = View.GONE
        batchOperationBar.visibility = View.VISIBLE
        btnDeleteSelected.isEnabled = false
    }

    /**
     * Called from the cancel button, after delete is confirmed and when the task list becomes
     * empty.
     */
    private fun exitSelectionMode() {
        isSelectionMode = false
        adapter.setSelectionMode(false)
        btnBatchMode.visibility = View.VISIBLE
        batchOperationBar.visibility = View.GONE
    }

    private fun loadDownloadTasks() {
        // Tied to the view lifecycle: collection stops below STARTED and starts again on return,
        // so processAndDisplayTasks runs again with the current list.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                database.downloadTaskDao().getAll().collect { tasks ->
                    processAndDisplayTasks(tasks)
                }
            }
        }
    }

    internal suspend fun processAndDisplayTasks(tasks: List<DownloadTaskEntity>) {
        val currentTime = System.currentTimeMillis()
        val timeDiff = currentTime - lastUpdateTime

        // A change is significant unless every task keeps its status and moves less than 5% in progress
        val oldTasks = pendingTasks
        // Example: old A is DOWNLOADING at 40 and new A is DOWNLOADING at 43, a gap of 3, so it is
        // not significant and is skipped within 500 ms; at 45 the gap is 5 and it is significant.
        // A new id not in the old list, a changed status or a changed size is also significant.
        val isSignificantChange = oldTasks == null || oldTasks.size != tasks.size ||
                oldTasks.associateBy { it.id }.let { oldById ->
                    !tasks.all { newTask ->
                        oldById[newTask.id]?.let { oldTask ->
                            oldTask.status == newTask.status && abs(oldTask.progress - newTask.progress) < 5
                        } ?: false
                    }
                }

        // Stored before the throttle check, so the next comparison is against the latest list even
        // when this one is skipped; slow progress then shows up through the 500 ms timer.
        pendingTasks = tasks.toList()

        // Skips only when the change is small and the interval has not passed.
        if (!isSignificantChange && timeDiff < UPDATE_INTERVAL_MS) {
            return
        }

        lastUpdateTime = currentTime

        // An empty list clears the grid, shows the empty view and leaves selection mode.
        if (tasks.isEmpty()) {
            vodList.clear()
            withContext(Dispatchers.Main) {
                adapter.submitList(emptyList())
                updateEmptyView(true)
                exitSelectionMode()
            }
            return
        }

        val vodGrouped = tasks.groupBy { it.vodId }
        // Name and cover come from the first task in each group.
        val newVodList = vodGrouped.mapNotNull { (vodId, vodTasks) ->
            val firstTask = vodTasks.firstOrNull() ?: return@mapNotNull null
            val totalEpisodes = vodTasks.size
            val completedEpisodes = vodTasks.count { it.status == DownloadStatus.COMPLETED }
            val playedCount = vodTasks.count { it.played }
            val activeCount = vodTasks.count {
                it.status == DownloadStatus.DOWNLOADING ||
                it.status == DownloadStatus.PREPARING ||
                it.status == DownloadStatus.MERGING
            }
            val waitingCount = vodTasks.count { it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.PENDING }
            val failedCount = vodTasks.count { it.status == DownloadStatus.FAILED }
            val waitingWifiCount = vodTasks.count { it.status == DownloadStatus.WAITING_WIFI }
            val pausedCount = vodTasks.count { it.status == DownloadStatus.PAUSED }
            val waitingNetworkCount = vodTasks.count { it.status == DownloadStatus.WAITING_NETWORK }

            // Integer average of the episodes' progress. Example: 100, 50 and 0 give 150 / 3 = 50,
            // and 100, 0 and 0 give 33, because the remainder is dropped.
            val totalProgress = if (totalEpisodes > 0) {
                vodTasks.sumOf { it.progress } / totalEpisodes
            } else 0

            // The order of the branches sets precedence. One failed episode marks the whole title
            // as failed (2), even if the rest are complete. Complete (1) needs every episode in
            // status 6. Active outranks the waiting and paused states.
            val overallStatus = when {
                failedCount > 0 -> 2
                completedEpisodes == totalEpisodes -> 1
                activeCount > 0 -> 0
                // Among titles that have no failed episode, are not fully complete and have no
                // active episode, waiting for the network comes first, then queued or pending,
                // then Wi-Fi, then paused. Example: one WAITING_WIFI and one PAUSED episode give
                // 4.
                waitingNetworkCount > 0 -> 5
                waitingCount > 0 -> 6
                waitingWifiCount > 0 -> 4
                pausedCount > 0 -> 3
                else -> 0
            }

            // Null names and covers become empty strings. The sort puts titles with any active
            // episode first, then more completed episodes first; sortedWith is stable, so ties
            // keep the order in which groupBy first saw each vodId.
            DownloadVodInfo(
                vodId = vodId,
                vodName = firstTask.vodName ?: "",
                vodPic = firstTask.vodPic ?: "",
                totalEpisodes = totalEpisodes,
                downloadedEpisodes = completedEpisodes,
                downloadingEpisodes = activeCount,
                failedEpisodes = failedCount,
                overallProgress = totalProgress,
                status = overallStatus,
                playedEpisodes = playedCount
            )
        }.sortedWith(compareByDescending<DownloadVodInfo> { it.downloadingEpisodes > 0 }
            .thenByDescending { it.downloadedEpisodes })

        vodList = newVodList.toMutableList()

        withContext(Dispatchers.Main) {
            // toList hands the adapter a separate list from vodList.
            adapter.submitList(vodList.toList())
            updateEmptyView(vodList.isEmpty())
        }
    }

    /**
     * An empty list also hides the operation bar; a non-empty list does not bring it back, because
     * that is left to the selection-mode methods.
     */
    private fun updateEmptyView(isEmpty: Boolean) {
        if (isEmpty) {
            emptyView.visibility = View.VISIBLE
            rvDownloads.visibility = View.GONE
            batchOperationBar.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            rvDownloads.visibility = View.VISIBLE
        }
    }

    private fun showBatchDeleteDialog(vodIds: Set<Int>) {
        // Counts titles, not episodes.
        val count = vodIds.size
        AlertDialog.Builder(requireContext())
            .setTitle("批量删除")
            .setMessage("确定要删除选中的 $count 个影片的所有下载内容吗？")
            .setPositiveButton("删除") { _, _ ->
                deleteDownload(vodIds)
                // Selection mode ends as soon as deletion is launched, before the background work
                // finishes.
                exitSelectionMode()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * For each title it first sends cancel intents for active tasks, then removes each task's
     * output file and temp directory, and only then deletes the title's rows.
     */
    private fun deleteDownload(vodIds: Set<Int>) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                vodIds.forEach { vodId ->
                    val tasks = database.downloadTaskDao().getByVodId(vodId).first()
                    tasks.filter {
                            it.status == DownloadStatus.PENDING || it.status == DownloadStatus.QUEUED ||
                                it.status == DownloadStatus.PREPARING || it.status == DownloadStatus.DOWNLOADING ||
                                it.status == DownloadStatus.MERGING
                        }
                        .forEach { stopActiveDownload(it) }
                    tasks.forEach { task ->
                        task.localPath?.let { File(it).delete() }
                        task.tempDirPath?.let { File(it).deleteRecursively() }
                    }
                    database.downloadTaskDao().deleteByVodId(vodId)
                }
            }
            // Reports the number of selected titles, whether or not any tasks were found for them.
            Toast.makeText(requireContext(), "已删除 ${vodIds.size} 个影片", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only calls the superclass; the collector already stops with the view lifecycle.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
