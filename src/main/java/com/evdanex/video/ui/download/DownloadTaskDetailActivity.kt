/*
 * Shows every download task of one video, reads them live from the app database, and lets the user
 * play, start, pause, retry or delete them. Each task action first writes the new status to the
 * database on the IO dispatcher, then sends a start or cancel intent to DownloadService on the
 * main thread. The database flow then emits again, which refreshes the list and the episode count.
 * onCreate has to assign database and adapter before loadDownloadTasks runs, because both are
 * lateinit and the flow collector uses them.
 */
package com.evdanex.video.ui.download

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.model.download.DownloadState
import com.evdanex.video.databinding.ActivityDownloadTaskDetailBinding
import com.evdanex.video.service.DownloadService
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.utils.OrientationUtils
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.firstOrNull

/**
 * 下载任务详情页面
 * 显示指定影片的所有下载任务
 */
class DownloadTaskDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is touched, since every other method reads views
     * through it.
     */
    private lateinit var binding: ActivityDownloadTaskDetailBinding

    /**
     * A value of 0 means the "vod_id" extra was missing, and onCreate closes the screen in that
     * case.
     */
    private var vodId: Int = 0
    private var vodName: String = ""
    private var vodPic: String? = null

    private lateinit var database: AppDatabase
    /**
     * Holds the most recent database emission, sorted by episode name, and is replaced on every
     * emission.
     */
    private var taskList: List<DownloadTaskEntity> = emptyList()

    // RecyclerView适配器
    private lateinit var adapter: DownloadTaskAdapter

    /**
     * The order matters: the layout is set, the extras are checked, the database is opened, the
     * listeners and adapter are built, and only then does collection start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivityDownloadTaskDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 获取传递的参数
        vodId = intent.getIntExtra("vod_id", 0)
        // A missing name becomes an empty title instead of null.
        vodName = intent.getStringExtra("vod_name") ?: ""
        vodPic = intent.getStringExtra("vod_pic")

        // 检查必要参数
        if (vodId == 0) {
            // Returning right after finish leaves database and adapter unassigned, so no listener
            // or collector ever runs against them.
            Toast.makeText(this, "影片ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 初始化数据库
        database = AppDatabase.getDatabase(this)

        // 设置UI
        setupUI()

        // 设置RecyclerView
        setupRecyclerView()

        // 加载下载任务
        loadDownloadTasks()
    }

    /**
     * 设置UI
     */
    private fun setupUI() {
        // 显示影片信息
        binding.tvTitle.text = vodName

        // 加载封面
        if (!vodPic.isNullOrEmpty()) {
            // The cover is requested only for a non-empty URL; otherwise ivCover keeps whatever
            // the layout gives it.
            Glide.with(this)
                .load(vodPic)
                .centerCrop()
                .into(binding.ivCover)
        }

        // 返回按钮
        binding.btnBack.setOnClickListener {
            finish()
        }

        // 全选按钮
        binding.btnSelectAll.setOnClickListener {
            // adapter is assigned later in onCreate, but this listener can only fire after
            // onCreate has finished.
            adapter.selectAll()
        }

        // 反选按钮
        binding.btnSelectInverse.setOnClickListener {
            adapter.selectInverse()
        }

        // 开始所选任务按钮
        binding.btnStartSelected.setOnClickListener {
            // An empty selection shows a hint and launches nothing.
            val selectedTasks = adapter.getSelectedTasks()
            if (selectedTasks.isEmpty()) {
                Toast.makeText(this, "请先选择要开始的任务", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            batchStartTasks(selectedTasks)
        }

        // 暂停所选任务按钮
        binding.btnPauseSelected.setOnClickListener {
            val selectedTasks = adapter.getSelectedTasks()
            if (selectedTasks.isEmpty()) {
                Toast.makeText(this, "请先选择要暂停的任务", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            batchPauseTasks(selectedTasks)
        }

        // 删除所选任务按钮
        binding.btnDeleteSelected.setOnClickListener {
            val selectedTasks = adapter.getSelectedTasks()
            if (selectedTasks.isEmpty()) {
                Toast.makeText(this, "请先选择要删除的任务", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showDeleteSelectedDialog(selectedTasks)
        }
    }

    /**
     * 批量开始任务
     */
    private fun batchStartTasks(tasks: List<DownloadTaskEntity>) {
        // Only the statuses listed below are re-queued, and only those are counted. For example,
        // two PAUSED tasks plus one COMPLETED task give "已开始 2 个任务". The statuses come from the
        // entities the adapter returned, not from a fresh read.
        lifecycleScope.launch(Dispatchers.IO) {
            var startedCount = 0
            tasks.forEach { task ->
                when (task.status) {
                    DownloadStatus.PENDING, DownloadStatus.PAUSED, DownloadStatus.FAILED,
                    DownloadStatus.WAITING_NETWORK, DownloadStatus.WAITING_WIFI -> {
                        // The QUEUED status is written before the start intent is sent for the
                        // same task.
                        database.downloadTaskDao().updateStatus(task.id, DownloadStatus.QUEUED)
                        withContext(Dispatchers.Main) {
                            startDownloadService(task)
                        }
                        startedCount++
                    }
                }
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(this@DownloadTaskDetailActivity, "已开始 $startedCount 个任务", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 批量暂停任务
     */
    private fun batchPauseTasks(tasks: List<DownloadTaskEntity>) {
        lifecycleScope.launch(Dispatchers.IO) {
            var pausedCount = 0
            tasks.forEach { task ->
                if (DownloadState.isActiveState(task.status)) {
                    // Stores the progress value held in the entity from the last list snapshot, so
                    // it may be older than what the service has reached since then.
                    database.downloadTaskDao().updateProgress(task.id, DownloadStatus.PAUSED, task.progress)
                    withContext(Dispatchers.Main) {
                        cancelDownloadService(task.id)
                    }
                    pausedCount++
                }
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(this@DownloadTaskDetailActivity, "已暂停 $pausedCount 个任务", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        adapter = DownloadTaskAdapter(
            onPlayClick = { task ->
                if (task.status == DownloadStatus.COMPLETED && !task.localPath.isNullOrEmpty()) {
                    val intent = Intent(this, PlayerActivity::class.java).apply {
                        putExtra("vod_id", task.vodId)
                        putExtra("vod_name", "${task.vodName} - ${task.episodeName}")
                        putExtra("is_offline", true)
                        putExtra("local_video_path", task.localPath)
                    }
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "该集尚未下载完成", Toast.LENGTH_SHORT).show()
                }
            },
            onPauseResumeClick = { task ->
                toggleTask(task)
            },
            onRetryClick = { task ->
                retryTask(task)
            },
            onSelectionChanged = { count ->
                binding.btnStartSelected.isEnabled = count > 0
                binding.btnPauseSelected.isEnabled = count > 0
                binding.btnDeleteSelected.isEnabled = count > 0
            }
        )

        binding.rvTasks.apply {
            layoutManager = LinearLayoutManager(this@DownloadTaskDetailActivity)
            // The explicit receiver is needed because inside apply, a bare adapter would refer to
            // the RecyclerView's own property.
            this.adapter = this@DownloadTaskDetailActivity.adapter
        }
    }

    /**
     * 加载下载任务
     */
    private fun loadDownloadTasks() {
        lifecycleScope.launch {
            // collectLatest cancels the previous block whenever a new list arrives, and collection
            // stops when the activity's lifecycle ends. Sorting by episodeName compares strings,
            // so "第10集" sorts before "第2集".
            database.downloadTaskDao().getByVodId(vodId).collectLatest { tasks ->
                taskList = tasks.sortedBy { it.episodeName }
                // Hands the sorted snapshot to the adapter and then refreshes the header count
                // from the same list.
                adapter.submitList(taskList)
                updateUI(taskList)
            }
        }
    }

    /**
     * 更新UI
     */
    private fun updateUI(tasks: List<DownloadTaskEntity>) {
        // 仅显示集数进度
        val total = tasks.size
        // Only COMPLETED tasks count as finished; for example, 3 completed out of 5 tasks shows
        // "3/5 集".
        val completed = tasks.count { it.status == DownloadStatus.COMPLETED }
        binding.tvProgress.text = "$completed/$total 集"
    }

    /**
     * 开始/暂停任务
     */
    private fun toggleTask(task: DownloadTaskEntity) {
        lifecycleScope.launch(Dispatchers.IO) {
            when (task.status) {
                // Unlike the batch start, a single toggle also re-queues a QUEUED task and sends
                // another start intent for it. Statuses not listed here, such as COMPLETED, do
                // nothing.
                DownloadStatus.PENDING, DownloadStatus.QUEUED, DownloadStatus.PAUSED, DownloadStatus.FAILED,
                DownloadStatus.WAITING_NETWORK, DownloadStatus.WAITING_WIFI -> {
                    database.downloadTaskDao().updateStatus(task.id, DownloadStatus.QUEUED)
                    withContext(Dispatchers.Main) {
                        startDownloadService(task)
                    }
                }
                // Pausing keeps the snapshot's progress and then asks the service to cancel the
                // task by its id.
                DownloadStatus.PREPARING, DownloadStatus.DOWNLOADING -> {
                    database.downloadTaskDao().updateProgress(task.id, DownloadStatus.PAUSED, task.progress)
                    withContext(Dispatchers.Main) {
                        cancelDownloadService(task.id)
                    }
                }
            }
        }
    }

    /**
     * 重试任务
     */
    private fun retryTask(task: DownloadTaskEntity) {
        lifecycleScope.launch(Dispatchers.IO) {
            // A retry resets the status to PENDING and the progress to 0, clears the retry
            // counter, and only then sends the start intent built from the old entity.
            database.downloadTaskDao().updateProgress(task.id, DownloadStatus.PENDING, 0)
            database.downloadTaskDao().resetRetryCount(task.id)
            withContext(Dispatchers.Main) {
                startDownloadService(task)
                Toast.makeText(this@DownloadTaskDetailActivity, "重新开始下载", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 启动下载服务
     */
    private fun startDownloadService(task: DownloadTaskEntity) {
        // The action and extra keys are string literals that DownloadService must read under
        // exactly these names; episodeUrl is sent as the m3u8 URL.
        val intent = Intent(this, DownloadService::class.java).apply {
            action = "action_start_download"
            putExtra("extra_task_id", task.id)
            putExtra("extra_m3u8_url", task.episodeUrl)
            putExtra("extra_vod_name", task.vodName)
            putExtra("extra_vod_pic", task.vodPic)
            putExtra("extra_episode_name", task.episodeName)
            putExtra("extra_vod_id", task.vodId)
        }
        startService(intent)
    }

    /**
     * 取消下载服务
     */
    private fun cancelDownloadService(taskId: Long) {
        // Cancelling needs only the task id.
        val intent = Intent(this, DownloadService::class.java).apply {
            action = "action_cancel_download"
            putExtra("extra_task_id", taskId)
        }
        startService(intent)
    }

    /**
     * 显示删除选中任务的确认对话框
     */
    private fun showDeleteSelectedDialog(selectedTasks: List<DownloadTaskEntity>) {
        // Deletion runs only after confirmation; the negative button has a null listener and just
        // closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("删除选中任务")
            .setMessage("确定要删除选中的 ${selectedTasks.size} 个下载任务吗？")
            .setPositiveButton("删除") { _, _ ->
                deleteSelectedTasks(selectedTasks)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 删除选中的任务
     */
    private fun deleteSelectedTasks(selectedTasks: List<DownloadTaskEntity>) {
        // Launched on the main thread, so the toast and the selection reset below run only after
        // the whole IO block has finished.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // 取消正在进行的下载任务
                selectedTasks.forEach { task ->
                    if (DownloadState.isActiveState(task.status)) {
                        // Cancel intents go out for active tasks before their files and rows are
                        // removed.
                        withContext(Dispatchers.Main) {
                            cancelDownloadService(task.id)
                        }
                    }
                }

                // 删除文件和数据库记录
                selectedTasks.forEach { task ->
                    task.localPath?.let { path ->
                        File(path).let { if (!it.delete()) Log.w("DownloadTaskDetail", "文件删除失败: $path") }
                    }
                    // A failed delete of the final file is only logged. The temporary directory is
                    // removed recursively, and only if it exists.
                    task.tempDirPath?.let { path ->
                        File(path).let {
                            if (it.exists()) it.deleteRecursively()
                        }
                    }
                    // The row is deleted whatever happened to the files.
                    database.downloadTaskDao().deleteById(task.id)
                }

                // 如果该影片没有剩余下载任务，清理 DownloadedVod 记录
                val remainingTasks = database.downloadTaskDao().getByVodId(vodId).firstOrNull() ?: emptyList()
                // firstOrNull takes one emission from the flow and stops, and a null result counts
                // as empty. When no tasks remain for this video, its downloaded-video record is
                // removed too.
                if (remainingTasks.isEmpty()) {
                    database.downloadedVodDao().deleteByVodId(vodId)
                }
            }

            // The count reported is the size of the selection, not a count of rows that were
            // actually deleted.
            Toast.makeText(this@DownloadTaskDetailActivity, "已删除 ${selectedTasks.size} 个任务", Toast.LENGTH_SHORT).show()
            adapter.clearSelection()
        }
    }
}
