/*
 * Shows a list of download tasks in a RecyclerView, with a checkbox on each row and buttons that
 * depend on the task's status. The adapter keeps two pieces of state: the current task list, which
 * `submitList` replaces as a whole, and a set of selected task ids that the adapter methods and
 * every row holder read and change. Each change to the selection ends by reporting the selected
 * count through `onSelectionChanged`. `bind` turns a task's status into a label, a color, progress
 * views and one action button. Button clicks pass that row's task to the matching constructor
 * callback.
 */
package com.evdanex.video.ui.download

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.databinding.ItemDownloadTaskBinding

/**
 * 下载队列适配器
 */
class DownloadTaskAdapter(
    private val onPlayClick: (DownloadTaskEntity) -> Unit,
    private val onPauseResumeClick: (DownloadTaskEntity) -> Unit,
    private val onRetryClick: (DownloadTaskEntity) -> Unit,
    private val onSelectionChanged: (Int) -> Unit
) : RecyclerView.Adapter<DownloadTaskAdapter.ViewHolder>() {

    /**
     * Rows are indexed by position into this list. `submitList` swaps in the caller's list
     * reference as it is.
     */
    private var tasks: List<DownloadTaskEntity> = emptyList()
    /**
     * Holds task ids, not positions, so a selection still points at the same tasks after the list
     * is reordered. Because it is a set, a repeated id is stored once.
     */
    private val selectedTasks = mutableSetOf<Long>()

    /**
     * Drops any selected id that is missing from the new list, then redraws. For example, if {1,
     * 2} is selected and the new list has ids {2, 3}, the selection becomes {2} and the callback
     * gets 1. The callback fires even when the count did not change.
     */
    fun submitList(newTasks: List<DownloadTaskEntity>) {
        tasks = newTasks
        // 清理不再存在的选择
        selectedTasks.removeAll { id -> tasks.none { it.id == id } }
        // Redraws every row, because both the rows and their checkbox states may have changed.
        notifyDataSetChanged()
        onSelectionChanged(selectedTasks.size)
    }

    /**
     * Clears first so that ids from an older list do not remain. If two tasks share an id, that id
     * is selected and counted once.
     */
    fun selectAll() {
        selectedTasks.clear()
        selectedTasks.addAll(tasks.map { it.id })
        notifyDataSetChanged()
        onSelectionChanged(selectedTasks.size)
    }

    /**
     * Takes a copy of the current selection before clearing, since checking against the live set
     * after `clear()` would select every task. For example, with tasks 1 to 4 and {1, 3} selected,
     * the result is {2, 4}. Selected ids that are not in `tasks` are dropped.
     */
    fun selectInverse() {
        val allIds = tasks.map { it.id }.toSet()
        val currentSelected = selectedTasks.toSet()
        selectedTasks.clear()
        selectedTasks.addAll(allIds.filter { it !in currentSelected })
        notifyDataSetChanged()
        onSelectionChanged(selectedTasks.size)
    }

    /**
     * Returns tasks in list order, not in the order they were checked. Two tasks that share a
     * selected id both appear.
     */
    fun getSelectedTasks(): List<DownloadTaskEntity> {
        return tasks.filter { it.id in selectedTasks }
    }

    /**
     * Reports 0 directly, because the set is empty after `clear()`.
     */
    fun clearSelection() {
        selectedTasks.clear()
        notifyDataSetChanged()
        onSelectionChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemDownloadTaskBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    /**
     * Binding reads `tasks` by position, so the list must not change between `getItemCount` and
     * binding unless a notify call follows.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(tasks[position])
    }

    override fun getItemCount(): Int = tasks.size

    /**
     * An inner class, so each holder reads and writes the adapter's own `selectedTasks`.
     */
    inner class ViewHolder(private val binding: ItemDownloadTaskBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Holders are reused for other rows, so every branch below sets each status view's
         * visibility, text and color again. A branch that skipped one would show values left over
         * from the previous task.
         */
        fun bind(task: DownloadTaskEntity) {
            // 勾选状态（先移除旧监听，避免复用视图时误改其他任务的选择）
            binding.cbSelect.setOnCheckedChangeListener(null)
            binding.cbSelect.isChecked = task.id in selectedTasks
            // The listener captures this row's task id. It changes the shared set and reports the
            // count without calling notify, because the checkbox already shows its new state.
            binding.cbSelect.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedTasks.add(task.id)
                } else {
                    selectedTasks.remove(task.id)
                }
                onSelectionChanged(selectedTasks.size)
            }

            // 基本信息
            binding.tvEpisodeName.text = task.episodeName
            binding.tvSourceName.text = "来源: ${task.playSourceName}"

            // 根据状态设置UI
            when (task.status) {
                // A finished task shows only the play button. The label and color show whether the
                // task has been played: green if played, blue if not.
                DownloadStatus.COMPLETED -> {
                    // 已完成：显示播放按钮
                    binding.tvStatus.text = if (task.played) {
                        "已完成 · 已播放"
                    } else {
                        "已完成 · 未播放"
                    }
                    binding.tvStatus.setTextColor(
                        if (task.played) {
                            binding.root.context.getColor(android.R.color.holo_green_dark)
                        } else {
                            binding.root.context.getColor(android.R.color.holo_blue_dark)
                        }
                    )
                    binding.progressBar.visibility = View.GONE
                    binding.tvProgress.visibility = View.GONE
                    binding.btnPlay.visibility = View.VISIBLE
                    binding.btnPauseResume.visibility = View.GONE
                    binding.btnRetry.visibility = View.GONE
                }

                // The same `progress` value drives the bar, the percent text and the label.
                DownloadStatus.PREPARING -> {
                    // 准备中：显示暂停按钮和进度
                    binding.tvStatus.text = "准备中 ${task.progress}%"
                    binding.tvStatus.setTextColor(binding.root.context.getColor(android.R.color.holo_blue_light))
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.progress = task.progress
                    binding.tvProgress.visibility = View.VISIBLE
                    binding.tvProgress.text = "${task.progress}%"
                    binding.btnPlay.visibility = View.GONE
                    binding.btnPauseResume.visibility = View.VISIBLE
                    binding.btnPauseResume.setImageResource(android.R.drawable.ic_media_pause)
                    binding.btnRetry.visibility = View.GONE
                }

                // MERGING shares this layout with DOWNLOADING. Only the label text and the color
                // (purple or dark blue) differ.
                DownloadStatus.DOWNLOADING, DownloadStatus.MERGING -> {
                    // 下载中/合并中：显示暂停按钮和进度
                    binding.tvStatus.text = if (task.status == DownloadStatus.MERGING) {
                        "合并中 ${task.progress}%"
                    } else {
                        "下载中 ${task.progress}%"
                    }
                    binding.tvStatus.setTextColor(binding.root.context.getColor(
                        if (task.status == DownloadStatus.MERGING) {
                            android.R.color.holo_purple
                        } else {
                            android.R.color.holo_blue_dark
                        }
                    ))
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.progress = task.progress
                    binding.tvProgress.visibility = View.VISIBLE
                    binding.tvProgress.text = "${task.progress}%"
                    binding.btnPlay.visibility = View.GONE
                    binding.btnPauseResume.visibility = View.VISIBLE
                    binding.btnPauseResume.setImageResource(android.R.drawable.ic_media_pause)
                    binding.btnRetry.visibility = View.GONE
                }

                // The pause/resume button shows a play icon here and a pause icon in the active
                // states. Both cases call the same `onPauseResumeClick`, so the receiver must use
                // the task's status to decide whether to pause or resume.
                DownloadStatus.PAUSED -> {
                    // 已暂停：显示继续按钮和进度
                    binding.tvStatus.text = "已暂停 ${task.progress}%"
                    binding.tvStatus.setTextColor(binding.root.context.getColor(android.R.color.holo_orange_dark))
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.progress = task.progress
                    binding.tvProgress.visibility = View.VISIBLE
                    binding.tvProgress.text = "${task.progress}%"
                    binding.btnPlay.visibility = View.GONE
                    binding.btnPauseResume.visibility = View.VISIBLE
                    binding.btnPauseResume.setImageResource(android.R.drawable.ic_media_play)
                    binding.btnRetry.visibility = View.GONE
                }

                // PENDING and QUEUED keep their progress visible and offer the resume (play) icon,
                // the same as PAUSED.
                DownloadStatus.PENDING, DownloadStatus.QUEUED -> {
                    // 等待中/排队：显示继续按钮和进度
                    binding.tvStatus.text = if (task.status == DownloadStatus.QUEUED) {
                        "队列中 ${task.progress}%"
                    } else {
                        "等待中 ${task.progress}%"
                    }
                    binding.tvStatus.setTextColor(binding.root.context.getColor(android.R.color.darker_gray))
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.progress = task.progress
                    binding.tvProgress.visibility = View.VISIBLE
                    binding.tvProgress.text = "${task.progress}%"
                    binding.btnPlay.visibility = View.GONE
                    binding.btnPauseResume.visibility = View.VISIBLE
                    binding.btnPauseResume.setImageResource(android.R.drawable.ic_media_play)
                    binding.btnRetry.visibility = View.GONE
                }

                // A null or empty `errorMessage` falls back to the plain failure label. Progress
                // is hidden and only the retry button is shown.
                DownloadStatus.FAILED -> {
                    // 已失败：显示重试按钮和错误信息
                    binding.tvStatus.text = if (!task.errorMessage.isNullOrEmpty()) {
                        "下载失败: ${task.errorMessage}"
                    } else {
                        "下载失败"
                    }
                    binding.tvStatus.setTextColor(binding.root.context.getColor(android.R.color.holo_red_dark))
                    binding.progressBar.visibility = View.GONE
                    binding.tvProgress.visibility = View.GONE
                    binding.btnPlay.visibility = View.GONE
                    binding.btnPauseResume.visibility = View.GONE
                    binding.btnRetry.visibility = View.VISIBLE
                }

                // WAITING_NETWORK and WAITING_WIFI share a color and layout; only the label
                // differs.
                DownloadStatus.WAITING_NETWORK -> {
                    // 等待网络：显示继续按钮
                    binding.tvStatus.text = "等待网络 ${task.progress}%"
                    binding.tvStatus.setTextColor(binding.root.context.getColor(android.R.color.holo_orange_light))
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.progress = task.progress
                    binding.tvProgress.visibility = View.VISIBLE
                    binding.tvProgress.text = "${task.progress}%"
                    binding.btnPlay.visibility = View.GONE
                    binding.btnPauseResume.visibility = View.VISIBLE
                    binding.btnPauseResume.setImageResource(android.R.drawable.ic_media_play)
                    binding.btnRetry.visibility = View.GONE
                }

                DownloadStatus.WAITING_WIFI -> {
                    // 等待WiFi：显示继续按钮
                    binding.tvStatus.text = "等待WiFi ${task.progress}%"
                    binding.tvStatus.setTextColor(binding.root.context.getColor(android.R.color.holo_orange_light))
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.progress = task.progress
                    binding.tvProgress.visibility = View.VISIBLE
                    binding.tvProgress.text = "${task.progress}%"
                    binding.btnPlay.visibility = View.GONE
                    binding.btnPauseResume.visibility = View.VISIBLE
                    binding.btnPauseResume.setImageResource(android.R.drawable.ic_media_play)
                    binding.btnRetry.visibility = View.GONE
                }

                else -> {
                    // 其他状态：隐藏进度和所有按钮
                    binding.tvStatus.text = "等待中"
                    // Any status not listed above reaches this branch. It uses the same label text
                    // as PENDING, but shows no progress and no buttons, so the row offers no
                    // action.
                    binding.tvStatus.setTextColor(binding.root.context.getColor(android.R.color.darker_gray))
                    binding.progressBar.visibility = View.GONE
                    binding.tvProgress.visibility = View.GONE
                    binding.btnPlay.visibility = View.GONE
                    binding.btnPauseResume.visibility = View.GONE
                    binding.btnRetry.visibility = View.GONE
                }
            }

            // 播放按钮点击
            binding.btnPlay.setOnClickListener {
                // Click listeners are set again on every bind, so each one passes the task this
                // row was last bound to. That task stays as it was until the next `submitList` and
                // redraw.
                onPlayClick(task)
            }

            // 暂停/继续按钮点击
            binding.btnPauseResume.setOnClickListener {
                onPauseResumeClick(task)
            }

            // 重试按钮点击
            binding.btnRetry.setOnClickListener {
                onRetryClick(task)
            }
        }
    }
}
