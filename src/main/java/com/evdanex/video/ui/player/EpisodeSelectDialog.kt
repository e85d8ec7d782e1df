/*
 * Shows a bottom sheet grid of one play source's episodes, lets the user pick the ones with no
 * known download status, and turns the picks into PENDING DownloadTaskEntity objects passed to
 * onEpisodesSelected. Tabs choose the source by list index. The shared state is
 * currentSourceIndex, selectedEpisodes and episodeStatuses, whose keys join the source sid and the
 * episode name with an underscore, e.g. sid 5 and episode "第1集" give "5_第1集". loadEpisodeStatuses
 * fills that map from downloadTaskDao on an IO coroutine and then redraws the grid, and the
 * adapter disables every episode whose status it recognizes.
 */
package com.evdanex.video.ui.player

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.dao.DownloadTaskDao
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.model.PlaySource
import com.evdanex.video.data.model.PlaySourceUrl
import com.evdanex.video.data.model.download.DownloadState
import com.evdanex.video.databinding.DialogEpisodeSelectBinding
import com.evdanex.video.databinding.ItemDownloadEpisodeBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 剧集选择对话框（底部弹出）
 * 加入缓存逻辑：已下载的剧集显示完成状态并禁用
 */
class EpisodeSelectDialog(
    private val playSources: List<PlaySource>,
    private val vodId: Int,
    private val vodName: String,
    private val vodPic: String?,
    private val downloadTaskDao: DownloadTaskDao,
    private val onEpisodesSelected: (List<DownloadTaskEntity>) -> Unit,
    private val onDownloadStarted: ((List<String>) -> Unit)? = null
) : BottomSheetDialogFragment() {

    /**
     * The form the fragment manager calls when it restores the sheet after its activity was
     * recreated. The sources and callbacks are gone then, so the restored sheet closes itself.
     */
    constructor() : this(emptyList(), 0, "", null, AppDatabase.getDatabase(App.instance).downloadTaskDao(), {})
    
    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws if it is read
     * outside that window.
     */
    private var _binding: DialogEpisodeSelectBinding? = null
    private val binding get() = _binding!!
    
    // 当前选中的源索引
    private var currentSourceIndex = 0
    
    // 已选中的剧集
    private val selectedEpisodes = mutableSetOf<PlaySourceUrl>()
    
    // 剧集状态缓存（key: sid_episodeName, value: status）
    private var episodeStatuses = mutableMapOf<String, Int>()
    
    // 剧集列表适配器
    private lateinit var episodeAdapter: EpisodeAdapter
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // Peek height is 70% of the screen height in pixels, truncated; on a 2400 px tall screen
        // the sheet first opens 1680 px tall.
        dialog.behavior.peekHeight = (resources.displayMetrics.heightPixels * 0.7).toInt()
        return dialog
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogEpisodeSelectBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning before setup leaves episodeAdapter uninitialized, so none of the helpers below
        // may run for a recreated sheet.
        if (savedInstanceState != null) {
            dismiss()
            return
        }
        
        // setupRecyclerView must run before loadEpisodeStatuses, whose main-thread refresh uses
        // episodeAdapter.
        setupTabLayout()
        setupRecyclerView()
        setupButtons()
        
        // 加载剧集缓存状态
        loadEpisodeStatuses()
    }
    
    /**
     * Adds one tab per source in list order, so a tab's position equals its source index. A source
     * without playerInfo.show is labeled by its 1-based position, e.g. the third becomes 播放源3.
     */
    private fun setupTabLayout() {
        // 设置播放源切换Tab
        playSources.forEachIndexed { index, source ->
            binding.tabLayoutSources.addTab(
                binding.tabLayoutSources.newTab()
                    .setText(source.playerInfo?.show ?: "播放源${index + 1}")
            )
        }
        
        // The listener is attached after the tabs, so the automatic selection of the first added
        // tab does not reach it; the first status load comes from onViewCreated instead.
        binding.tabLayoutSources.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to the first source.
                currentSourceIndex = tab?.position ?: 0
                // Selections belong to one source and are dropped on a switch, while
                // episodeStatuses keeps every source because its keys carry the sid. The new
                // source's grid is redrawn by the refresh at the end of loadEpisodeStatuses.
                selectedEpisodes.clear()
                updateSelectedCount()
                // 重新加载剧集状态
                loadEpisodeStatuses()
            }
            
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }
    
    private fun setupRecyclerView() {
        episodeAdapter = EpisodeAdapter()
        binding.rvEpisodes.apply {
            // Four episode buttons per row.
            layoutManager = GridLayoutManager(requireContext(), 4)
            adapter = episodeAdapter
        }
    }
    
    private fun setupButtons() {
        binding.btnClose.setOnClickListener { dismiss() }
        
        // Adds every episode of the current source that has no entry in episodeStatuses and keeps
        // earlier picks. Any known status, FAILED and PAUSED included, keeps an episode out.
        binding.btnSelectAll.setOnClickListener {
            val source = playSources.getOrNull(currentSourceIndex) ?: return@setOnClickListener
            val sourceId = source.sid.toString()
            source.urls?.forEach { url ->
                val statusKey = "${sourceId}_${url.name}"
                val status = episodeStatuses[statusKey]
                // 只选择未缓存的剧集
                if (status == null) {
                    selectedEpisodes.add(url)
                }
            }
            episodeAdapter.notifyDataSetChanged()
            updateSelectedCount()
        }
        
        // Flips membership only among episodes without a status; e.g. with episodes 1–4 free and 1
        // and 2 selected, the result is 3 and 4.
        binding.btnSelectInverse.setOnClickListener {
            val source = playSources.getOrNull(currentSourceIndex) ?: return@setOnClickListener
            val sourceId = source.sid.toString()
            val uncachedUrls = source.urls?.filter { url ->
                val statusKey = "${sourceId}_${url.name}"
                val status = episodeStatuses[statusKey]
                status == null
            } ?: emptyList()
            
            uncachedUrls.forEach { url ->
                if (selectedEpisodes.contains(url)) {
                    selectedEpisodes.remove(url)
                } else {
                    selectedEpisodes.add(url)
                }
            }
            episodeAdapter.notifyDataSetChanged()
            updateSelectedCount()
        }
        
        binding.btnConfirmDownload.setOnClickListener {
            // Nothing is built or reported for an empty selection; only a toast is shown.
            if (selectedEpisodes.isEmpty()) {
                Toast.makeText(requireContext(), "请选择要下载的剧集", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            val source = playSources[currentSourceIndex]
            val sourceCode = source.sid.toString()  // 播放源编码
            val sourceName = source.playerInfo?.from  // 播放源名称
            
            // 根据播放源名称确定解析前缀
            val parsePrefix = when {
                // Only a source whose playerInfo.from contains lzm3u8 gets a parse prefix; every
                // other source keeps its episode URLs as they are.
                sourceName?.contains("lzm3u8") == true -> "https://api.parser.example/parse/v/lzm3u8.php?url="
                else -> null  // 不需要解析前缀
            }
            
            // Builds one PENDING task per pick, in selection order since mutableSetOf keeps
            // insertion order. A URL that already starts with the prefix is stored without adding
            // it a second time.
            val episodes = selectedEpisodes.map { url ->
                // 拼接解析前缀
                val finalUrl = if (parsePrefix != null && !url.url.startsWith(parsePrefix)) {
                    "$parsePrefix${url.url}"
                } else {
                    url.url
                }
                
                // playSourceId holds the sid string, the same value used in the status keys and in
                // the DAO lookup, so a later loadEpisodeStatuses can find a stored task.
                DownloadTaskEntity(
                    vodId = vodId,
                    vodName = vodName,
                    vodPic = vodPic,
                    episodeName = url.name,
                    episodeUrl = finalUrl,  // 存储拼接后的URL
                    playSourceId = sourceCode,  // 保存播放源编码
                    playSourceName = source.playerInfo?.show ?: "未知源",  // 保存播放源名称
                    status = DownloadStatus.PENDING  // 初始状态为待下载
                )
            }
            
            // 将选中剧集的状态缓存标记为排队中
            selectedEpisodes.forEach { url ->
                val statusKey = "${sourceCode}_${url.name}"
                // Marking the picks QUEUED locally sends them to the adapter's QUEUED branch at
                // once, so they are disabled without waiting for a database read.
                episodeStatuses[statusKey] = DownloadStatus.QUEUED
            }
            
            // 刷新列表显示排队中状态
            episodeAdapter.notifyDataSetChanged()
            
            // The built entities go to the caller; this dialog does not store them itself.
            onEpisodesSelected(episodes)
            
            // 通知选中的剧集名称，以便显示提示
            val selectedEpisodeNames = selectedEpisodes.map { it.name }
            // Names are collected before the selection is cleared below, in selection order.
            onDownloadStarted?.invoke(selectedEpisodeNames)
            
            // 清空选择（准备下次选择）
            selectedEpisodes.clear()
            // The sheet stays open after confirming; the counter drops back to 0.
            updateSelectedCount()
        }
    }
    
    /**
     * 加载剧集缓存状态
     */
    private fun loadEpisodeStatuses() {
        // The DAO lookups run on Dispatchers.IO, and only the adapter refresh switches to the main
        // thread.
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            // Scans every source, not only the current one, so a later tab switch finds statuses
            // already in the map.
            playSources.forEach { source ->
                val sourceId = source.sid.toString()
                source.urls?.forEach { url ->
                    val statusKey = "${sourceId}_${url.name}"
                    
                    // 缓存状态为活动状态或已完成(6)时不再查询数据库
                    val cachedStatus = episodeStatuses[statusKey]
                    // Skips the query when the cached status is COMPLETED or one that
                    // DownloadState.isActiveState accepts. A null or any other status is read
                    // again, e.g. a FAILED entry is re-read so a retried task shows its newer
                    // state.
                    if (cachedStatus == null || 
                        (!DownloadState.isActiveState(cachedStatus) && 
                         cachedStatus != DownloadStatus.COMPLETED)) {
                        // 从数据库查询状态
                        val task = downloadTaskDao.getByVodIdEpisodeAndSource(
                            vodId, url.name, sourceId
                        )
                        
                        // When no row exists, any entry already in the map is left as it was.
                        if (task != null) {
                            episodeStatuses[statusKey] = task.status
                        }
                    }
                }
            }
            
            // 通知列表刷新
            withContext(Dispatchers.Main) {
                // Redraws the whole grid, since statuses for any visible episode may have changed.
                episodeAdapter.notifyDataSetChanged()
            }
        }
    }
    
    private fun updateSelectedCount() {
        // Shows the current selection size, e.g. "已选择 3 集" after three picks.
        binding.tvSelectedCount.text = "已选择 ${selectedEpisodes.size} 集"
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so that views are not held after the view is destroyed.
        _binding = null
    }
    
    /**
     * 剧集列表适配器
     */
    inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {
        
        inner class ViewHolder(val binding: ItemDownloadEpisodeBinding) : RecyclerView.ViewHolder(binding.root)
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemDownloadEpisodeBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return ViewHolder(binding)
        }
        
        /**
         * Reads the source, status and selection fresh on each bind, so a notifyDataSetChanged
         * after any state change is enough to redraw.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val source = playSources.getOrNull(currentSourceIndex) ?: return
            // position indexes source.urls directly, the same list whose size getItemCount
            // reports.
            val url = source.urls?.get(position) ?: return
            val sourceId = source.sid.toString()
            val statusKey = "${sourceId}_${url.name}"
            val status = episodeStatuses[statusKey]
            val isSelected = selectedEpisodes.contains(url)
            
            holder.binding.btnEpisode.text = url.name
            
            // Every listed status disables the button, grays its label and shows an icon; only the
            // else branch, reached by a null or unlisted status, leaves the episode clickable.
            when (status) {
                DownloadStatus.COMPLETED -> {
                    // 已缓存
                    holder.binding.btnEpisode.isEnabled = false
                    holder.binding.btnEpisode.setTextColor(
                        holder.binding.root.context.getColor(android.R.color.darker_gray)
                    )
                    holder.binding.ivStatus.visibility = android.view.View.VISIBLE
                    holder.binding.ivStatus.setImageResource(R.drawable.ic_check_circle_black)
                }
                // QUEUED and PENDING share the pending icon, so an episode just confirmed here
                // looks the same as one already waiting in the store.
                DownloadStatus.QUEUED, DownloadStatus.PENDING -> {
                    // 排队中
                    holder.binding.btnEpisode.isEnabled = false
                    holder.binding.btnEpisode.setTextColor(
                        holder.binding.root.context.getColor(android.R.color.darker_gray)
                    )
                    holder.binding.ivStatus.visibility = android.view.View.VISIBLE
                    holder.binding.ivStatus.setImageResource(R.drawable.ic_pending_black)
                }
                // Preparing, downloading and merging all count as in progress and share one icon.
                DownloadStatus.DOWNLOADING, DownloadStatus.PREPARING, DownloadStatus.MERGING -> {
                    // 下载中
                    holder.binding.btnEpisode.isEnabled = false
                    holder.binding.btnEpisode.setTextColor(
                        holder.binding.root.context.getColor(android.R.color.darker_gray)
                    )
                    holder.binding.ivStatus.visibility = android.view.View.VISIBLE
                    holder.binding.ivStatus.setImageResource(R.drawable.ic_downloading_black)
                }
                DownloadStatus.PAUSED -> {
                    // 已暂停
                    holder.binding.btnEpisode.isEnabled = false
                    holder.binding.btnEpisode.setTextColor(
                        holder.binding.root.context.getColor(android.R.color.darker_gray)
                    )
                    holder.binding.ivStatus.visibility = android.view.View.VISIBLE
                    holder.binding.ivStatus.setImageResource(R.drawable.ic_pause_black)
                }
                // Failed episodes are disabled as well, so they cannot be picked again from this
                // grid.
                DownloadStatus.FAILED -> {
                    // 下载错误
                    holder.binding.btnEpisode.isEnabled = false
                    holder.binding.btnEpisode.setTextColor(
                        holder.binding.root.context.getColor(android.R.color.darker_gray)
                    )
                    holder.binding.ivStatus.visibility = android.view.View.VISIBLE
                    holder.binding.ivStatus.setImageResource(R.drawable.ic_error_small)
                }
                // Both network waits reuse the pending icon.
                DownloadStatus.WAITING_NETWORK, DownloadStatus.WAITING_WIFI -> {
                    holder.binding.btnEpisode.isEnabled = false
                    holder.binding.btnEpisode.setTextColor(
                        holder.binding.root.context.getColor(android.R.color.darker_gray)
                    )
                    holder.binding.ivStatus.visibility = android.view.View.VISIBLE
                    holder.binding.ivStatus.setImageResource(R.drawable.ic_pending_black)
                }
                else -> {
                    // 未下载或其他状态
                    holder.binding.btnEpisode.isEnabled = true
                    // The icon is hidden explicitly because recycled holders may still show one
                    // from an earlier bind.
                    holder.binding.ivStatus.visibility = android.view.View.GONE
                    
                    // 设置选中状态
                    if (isSelected) {
                        // A selected episode gets a light blue background with white text; an
                        // unselected one gets a transparent background with the primary text
                        // color.
                        holder.binding.btnEpisode.setBackgroundColor(
                            holder.binding.root.context.getColor(android.R.color.holo_blue_light)
                        )
                        holder.binding.btnEpisode.setTextColor(
                            holder.binding.root.context.getColor(android.R.color.white)
                        )
                    } else {
                        holder.binding.btnEpisode.setBackgroundColor(
                            holder.binding.root.context.getColor(android.R.color.transparent)
                        )
                        holder.binding.btnEpisode.setTextColor(
                            holder.binding.root.context.getColor(R.color.text_primary)
                        )
                    }
                    
                    // 设置点击监听
                    holder.binding.btnEpisode.setOnClickListener {
                        // Toggles membership and redraws only this cell, using the position
                        // captured when it was bound.
                        if (selectedEpisodes.contains(url)) {
                            selectedEpisodes.remove(url)
                        } else {
                            selectedEpisodes.add(url)
                        }
                        notifyItemChanged(position)
                        updateSelectedCount()
                    }
                }
            }
        }
        
        override fun getItemCount(): Int {
            // Zero when no source exists at the index or its urls is null, so a sheet built with
            // the empty constructor shows an empty grid.
            return playSources.getOrNull(currentSourceIndex)?.urls?.size ?: 0
        }
    }
}
