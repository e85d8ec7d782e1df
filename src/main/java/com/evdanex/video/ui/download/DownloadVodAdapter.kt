/*
 * Shows downloaded videos in a RecyclerView and tracks a multi-selection keyed by vodId. Lists
 * submitted to the ListAdapter are diffed with DiffCallback. onBindViewHolder hands each item to
 * ViewHolder.bind, together with whether its vodId is in selectedItems, and bind draws the cover,
 * the status text and colour, and the overlay. A row tap calls toggleSelection while selection
 * mode is on and onItemClick otherwise. Each selection method changes selectedItems, redraws every
 * row with notifyDataSetChanged, and then passes the set to onSelectionChanged.
 */
package com.evdanex.video.ui.download

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.databinding.ItemDownloadedVodBinding
import com.bumptech.glide.Glide

class DownloadVodAdapter(
    private val onItemClick: (DownloadVodInfo) -> Unit,
    private val onItemLongClick: (DownloadVodInfo) -> Boolean, // 需要返回Boolean
    private val onSelectionChanged: (Set<Int>) -> Unit = {}
) : ListAdapter<DownloadVodInfo, DownloadVodAdapter.ViewHolder>(DiffCallback()) {
    
    // Selection is stored by vodId rather than by position, so it stays attached to the right item
    // when a new list reorders the rows.
    private val selectedItems = mutableSetOf<Int>()
    // Read at click time, not bind time, so a row bound before the mode changed still acts on the
    // current mode.
    private var isSelectionMode = false
    
    // Rows are matched by vodId, and their contents are compared with data class equality. Any
    // field change, such as overallProgress going from 40 to 41, rebinds only that row.
    class DiffCallback : DiffUtil.ItemCallback<DownloadVodInfo>() {
        override fun areItemsTheSame(oldItem: DownloadVodInfo, newItem: DownloadVodInfo): Boolean {
            return oldItem.vodId == newItem.vodId
        }
        
        override fun areContentsTheSame(oldItem: DownloadVodInfo, newItem: DownloadVodInfo): Boolean {
            return oldItem == newItem
        }
    }
    
    // Inner so that bind can read isSelectionMode and call toggleSelection and the constructor
    // callbacks.
    inner class ViewHolder(
        private val binding: ItemDownloadedVodBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        
        fun bind(vodInfo: DownloadVodInfo, isSelected: Boolean) {
            // 加载封面
            if (!vodInfo.vodPic.isNullOrEmpty()) {
                Glide.with(binding.root.context)
                    .load(vodInfo.vodPic)
                    .centerCrop()
                    .into(binding.ivCover)
            } else {
                // Cancels any pending load on a recycled view so an earlier item's cover cannot
                // land in this row.
                Glide.with(binding.root.context).clear(binding.ivCover)
                binding.ivCover.setImageDrawable(null)
            }
            
            // 标题
            binding.tvTitle.text = vodInfo.vodName
            
            // 根据状态显示不同信息
            when (vodInfo.status) {
                0 -> {  // 下载中
                    // For example, 3 of 10 episodes downloaded shows "3/10集".
                    binding.tvEpisodeCount.text = "${vodInfo.downloadedEpisodes}/${vodInfo.totalEpisodes}集"
                    binding.tvDownloadTime.text = "${vodInfo.overallProgress}%"
                    binding.tvDownloadTime.setTextColor(binding.root.context.getColor(android.R.color.holo_blue_dark))
                }
                1 -> {  // 已完成
                    binding.tvEpisodeCount.text = "${vodInfo.totalEpisodes}集"
                    // 在 "已完成" 后附加播放状态
                    val playStatus = when {
                        vodInfo.playedEpisodes == 0 -> " · 未观看"
                        vodInfo.playedEpisodes >= vodInfo.totalEpisodes -> " · 已观看"
                        else -> " · 已看${vodInfo.playedEpisodes}/${vodInfo.totalEpisodes}集"
                    }
                    binding.tvDownloadTime.text = "已完成$playStatus"
                    binding.tvDownloadTime.setTextColor(binding.root.context.getColor(android.R.color.holo_green_dark))
                }
                4 -> {  // 等待WiFi（非Failed）
                    binding.tvEpisodeCount.text = "${vodInfo.downloadedEpisodes}/${vodInfo.totalEpisodes}集"
                    binding.tvDownloadTime.text = "等待WiFi"
                    binding.tvDownloadTime.setTextColor(binding.root.context.getColor(android.R.color.holo_purple))  // 紫色
                }
                5 -> {  // 等待网络（非Failed）
                    binding.tvEpisodeCount.text = "${vodInfo.downloadedEpisodes}/${vodInfo.totalEpisodes}集"
                    binding.tvDownloadTime.text = "等待网络"
                    binding.tvDownloadTime.setTextColor(binding.root.context.getColor(android.R.color.holo_orange_light))  // 橙色
                }
                6 -> {  // 队列中（非Failed）
                    binding.tvEpisodeCount.text = "${vodInfo.downloadedEpisodes}/${vodInfo.totalEpisodes}集"
                    binding.tvDownloadTime.text = "队列中"
                    binding.tvDownloadTime.setTextColor(binding.root.context.getColor(android.R.color.darker_gray))  // 灰色
                }
                7 -> {  // 合并中
                    binding.tvEpisodeCount.text = "${vodInfo.downloadedEpisodes}/${vodInfo.totalEpisodes}集"
                    // 显示合并进度百分比
                    binding.tvDownloadTime.text = "合并中 ${vodInfo.mergingProgress}%"
                    binding.tvDownloadTime.setTextColor(binding.root.context.getColor(android.R.color.holo_purple))  // 紫色
                }
                3 -> {  // 已暂停
                    binding.tvEpisodeCount.text = "${vodInfo.downloadedEpisodes}/${vodInfo.totalEpisodes}集"
                    binding.tvDownloadTime.text = "已暂停"
                    binding.tvDownloadTime.setTextColor(binding.root.context.getColor(android.R.color.holo_orange_dark))
                }
                else -> {  // Failed 或其他
                    binding.tvEpisodeCount.text = "${vodInfo.downloadedEpisodes}/${vodInfo.totalEpisodes}集"
                    binding.tvDownloadTime.text = "${vodInfo.failedEpisodes}集失败"
                    binding.tvDownloadTime.setTextColor(binding.root.context.getColor(android.R.color.holo_red_dark))
                }
            }
            
            // 选择模式UI
            if (isSelectionMode) {
                // 选中时显示较深遮罩（alpha 0.5），未选中显示淡遮罩（alpha 0.2）
                if (isSelected) {
                    binding.selectionOverlay.visibility = android.view.View.VISIBLE
                    binding.selectionOverlay.alpha = 0.5f
                    binding.ivSelected.visibility = android.view.View.VISIBLE
                } else {
                    // 未选中：显示淡遮罩
                    binding.selectionOverlay.visibility = android.view.View.VISIBLE
                    binding.selectionOverlay.alpha = 0.2f
                    binding.ivSelected.visibility = android.view.View.GONE
                }
            } else {
                // 非选择模式：下载中/合并中（status=0或7）显示半透明遮罩
                // 其他状态不显示遮罩
                if (vodInfo.status == 0 || vodInfo.status == 7) {  // 下载中或合并中
                    binding.selectionOverlay.visibility = android.view.View.VISIBLE
                    binding.selectionOverlay.alpha = 0.3f
                } else {
                    binding.selectionOverlay.visibility = android.view.View.GONE
                }
                binding.ivSelected.visibility = android.view.View.GONE
            }
            
            // 点击事件
            binding.root.setOnClickListener {
                if (isSelectionMode) {
                    // 选择模式：切换选中状态
                    toggleSelection(vodInfo.vodId)
                } else {
                    // 普通模式：进入详情
                    onItemClick(vodInfo)
                }
            }
            
            // 长按事件
            binding.root.setOnLongClickListener {
                // 由onItemLongClick回调处理
                onItemLongClick(vodInfo)
            }
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemDownloadedVodBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }
    
    // The selected flag is computed here from selectedItems, so bind never reads the set itself.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vodInfo = getItem(position)
        holder.bind(vodInfo, selectedItems.contains(vodInfo.vodId))
    }
    
    // Turning the mode off also empties the selection, while turning it on keeps any existing ids.
    // The full redraw is needed because every row's overlay depends on the mode.
    fun setSelectionMode(enabled: Boolean) {
        isSelectionMode = enabled
        if (!enabled) {
            selectedItems.clear()
        }
        notifyDataSetChanged()
        onSelectionChanged(selectedItems)
    }
    
    // Toggling 5 in {2, 5} leaves {2}, and toggling it again gives {2, 5}.
    fun toggleSelection(vodId: Int) {
        if (selectedItems.contains(vodId)) {
            selectedItems.remove(vodId)
        } else {
            selectedItems.add(vodId)
        }
        notifyDataSetChanged()
        onSelectionChanged(selectedItems)
    }
    
    // Replaces the selection with exactly the ids in currentList, dropping any id that is no
    // longer shown.
    fun selectAll() {
        selectedItems.clear()
        currentList.forEach { 
            selectedItems.add(it.vodId)
        }
        notifyDataSetChanged()
        onSelectionChanged(selectedItems)
    }
    
    // With ids {1, 2, 3} and {2} selected, the result is {1, 3}. Selected ids that are not in
    // currentList are dropped.
    fun selectInverse() {
        val allIds = currentList.map { it.vodId }.toSet()
        val inverted = allIds - selectedItems
        selectedItems.clear()
        selectedItems.addAll(inverted)
        notifyDataSetChanged()
        onSelectionChanged(selectedItems)
    }
    
    fun getSelectedItems(): Set<Int> = selectedItems.toSet()
    
    // Leaves isSelectionMode unchanged, unlike setSelectionMode(false).
    fun clearSelection() {
        selectedItems.clear()
        notifyDataSetChanged()
        onSelectionChanged(selectedItems)
    }
}
