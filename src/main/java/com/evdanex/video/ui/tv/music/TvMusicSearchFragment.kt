/*
 * Shows music search results and chart lists for one source in a fixed four-column grid on TV, and
 * lets the user play, pick quality for, batch-select or open the artist of each song.
 * performSearch and loadChart each cancel the running job, bump searchGeneration and clear
 * musicList; doSearch or the chart coroutine then fetches on IO and applies results on the main
 * thread only if the generation still matches. The scroll listener calls loadMore, which fetches
 * the next page under the same generation, and that data is appended. The isLoading and hasMore
 * flags gate paging and the empty view. All list and selection state lives in searchAdapter, which
 * setupRecyclerView must create before any other method touches it.
 */
package com.evdanex.video.ui.tv.music

import com.evdanex.video.music.api.netease.search
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.FragmentTvMusicSearchBinding
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSearchResult
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.ui.music.MusicDetailIntents
import com.evdanex.video.ui.tv.music.adapter.TvMusicSearchAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * TV端搜索结果片段
 * 使用 RecyclerView + GridLayoutManager 实现网格布局
 */
class TvMusicSearchFragment : Fragment() {

    private var _binding: FragmentTvMusicSearchBinding? = null
    /**
     * Throws once onDestroyView has nulled _binding, so setMusicSource and every UI update here
     * need a live view.
     */
    internal val binding get() = _binding!!

    /** 搜索适配器 */
    internal lateinit var searchAdapter: TvMusicSearchAdapter

    /** 当前歌曲列表 */
    internal val musicList = mutableListOf<Music>()

    /** 当前音源 */
    private var currentSource: MusicSource = MusicSource.KUWO

    /** 当前关键词 */
    private var currentKeyword: String = ""

    /** 每页数量 */
    internal val pageSize = 30

    /** 是否正在加载（包括首次加载和加载更多） */
    internal var isLoading = false
    /**
     * Set true only when a search page returned at least pageSize songs; clearCurrentResults and
     * loadChart set it false, which stops the scroll listener from paging.
     */
    internal var hasMore = false

    /** 当前页码 */
    private var currentPage = 0

    /** 内联加载动画容器 */
    internal var loadingContainer: FrameLayout? = null
    /**
     * loadChart sets this to "0%" when it shows the inline loading container.
     */
    internal var tvProgress: TextView? = null

    /** 当前搜索任务（发起新搜索或销毁视图时取消） */
    private var searchJob: Job? = null

    /** 搜索代数计数器，每次发起新搜索时递增，用于丢弃过期回调 */
    internal var searchGeneration = 0

    /** 网易云音乐搜索处理器 */
    internal lateinit var neteaseHandler: NeteaseSearchHandler

    /** 播放器管理器 */
    internal lateinit var playerManager: MusicPlayerManager

    /** 批量选择变化回调 */
    private var selectionChangeListener: ((Set<String>) -> Unit)? = null

    /**
     * Each CHART_ID_MAP entry maps a chart key to a source tag and an id; loadChart sends tag "kw"
     * to KwSearchHandler and any other tag to neteaseHandler.
     */
    companion object {
        /** 榜单 ID 映射 */
        private val CHART_ID_MAP = mapOf(
            "kw_hot" to ("kw" to "16"),
            "kw_rising" to ("kw" to "93"),
            "kw_new" to ("kw" to "17"),
            "kw_douyin" to ("kw" to "158"),
            "kw_yueyu" to ("kw" to "182"),
            "kw_yingshi" to ("kw" to "64"),
            "kw_dj" to ("kw" to "176"),
            "kw_erge" to ("kw" to "69"),
            "kw_jianshen" to ("kw" to "297"),
            "kw_dianchang" to ("kw" to "255"),
            "netease_hot" to ("netease" to "3778678"),
            "netease_rising" to ("netease" to "19723756"),
            "netease_new" to ("netease" to "3779629"),
            "netease_best" to ("netease" to "2884035"),
            "netease_ai" to ("netease" to "9651277674")
        )

        /**
         * Puts the source and keyword into the arguments so onCreate can restore them; a non-empty
         * keyword starts a search once the view exists.
         */
        fun newInstance(source: MusicSource, keyword: String = ""): TvMusicSearchFragment {
            val fragment = TvMusicSearchFragment()
            val args = Bundle()
            args.putSerializable(ARG_SOURCE, source)
            args.putString(ARG_KEYWORD, keyword)
            fragment.arguments = args
            return fragment
        }

        private const val ARG_SOURCE = "arg_source"
        private const val ARG_KEYWORD = "arg_keyword"
    }

    /** 设置音源 */
    fun setMusicSource(source: MusicSource) {
        // Only swaps the source for later searches; the results already shown stay in the list.
        currentSource = source
        binding.rvResults.adapter = currentAdapter()
    }

    /** 设置搜索关键词（不立即搜索） */
    fun setSearchKeyword(keyword: String) {
        currentKeyword = keyword
    }

    /** 执行搜索 */
    fun performSearch(keyword: String) {
        // An empty keyword only shows a toast; the running job and the current results are left
        // untouched.
        if (keyword.isEmpty()) {
            Toast.makeText(requireContext(), "请输入搜索关键词", Toast.LENGTH_SHORT).show()
            return
        }

        // 取消之前的搜索，丢弃过期回调
        searchJob?.cancel()

        currentKeyword = keyword
        currentPage = 0
        // Any coroutine holding an older generation number will drop its result in
        // handleSearchResult.
        val generation = ++searchGeneration

        // 搜索开始时清空上一次的结果
        clearCurrentResults()

        // 新搜索时隐藏列表和空状态
        binding.rvResults.visibility = View.GONE
        binding.emptyView.visibility = View.GONE
        // Hides the chart loader that loadChart may have left visible; doSearch shows
        // progressLoading instead.
        loadingContainer?.visibility = View.GONE

        // 直接触发搜索，doSearch 方法内部会处理加载显示
        doSearch(keyword, currentPage, generation)
    }

    /** 加载榜单 - 替换当前列表 */
    fun loadChart(chartType: String) {
        // An unknown chartType returns silently, before any cancellation or clearing.
        val source = CHART_ID_MAP[chartType]?.first ?: return
        val chartId = CHART_ID_MAP[chartType]?.second ?: return

        // 取消之前的加载
        searchJob?.cancel()
        val generation = ++searchGeneration

        // 清空旧列表，隐藏结果区并显示加载动画
        musicList.clear()
        searchAdapter.submitList(emptyList())
        binding.rvResults.visibility = View.GONE
        binding.emptyView.visibility = View.GONE
        loadingContainer?.visibility = View.VISIBLE
        tvProgress?.text = "0%"
        binding.progressLoading.visibility = View.GONE
        // Set before launch so the scroll listener cannot start loadMore while the chart loads.
        isLoading = true

        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val songs = withContext(Dispatchers.IO) {
                    when (source) {
                        "kw" -> KwSearchHandler.getChartSongs(chartId)
                        else -> neteaseHandler.getPlaylistSongs(chartId)
                    }
                }
                // Drops a result that arrives after a newer search or chart load has taken over.
                if (generation != searchGeneration) return@launch
                musicList.clear()
                musicList.addAll(songs)
                // A chart is one full list, so scrolling to its end never pages.
                hasMore = false
                searchAdapter.submitList(musicList.toList())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation == searchGeneration) {
                    Toast.makeText(requireContext(), e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Skips the cleanup when cancelled or superseded, so an old job cannot clear
                // isLoading or hide the loader that belongs to a newer job.
                if (isActive && generation == searchGeneration) {
                    isLoading = false
                    loadingContainer?.visibility = View.GONE
                    updateEmptyView(musicList.isEmpty())
                }
            }
        }
    }

    /** 设置选择变化回调 */
    fun setOnSelectionChangeListener(listener: ((Set<String>) -> Unit)?) {
        selectionChangeListener = listener
    }

    /** 进入选择模式 */
    fun enterSelectionMode() {
        searchAdapter.setSelectionMode(true)
    }

    /** 退出选择模式 */
    fun exitSelectionMode() {
        searchAdapter.setSelectionMode(false)
    }

    /** 是否在选择模式 */
    fun isInSelectionMode(): Boolean = searchAdapter.isSelectionMode

    /** 全选 */
    fun selectAll() {
        searchAdapter.selectAll()
    }

    /** 反选 */
    fun invertSelection() {
        searchAdapter.invertSelection()
    }

    /** 获取已选中的歌曲 */
    fun getSelectedSongs(): List<Music> = searchAdapter.getSelectedSongs()

    /** 清空选择 */
    fun clearSelection() {
        searchAdapter.clearSelection()
    }

    /** 设置 RecyclerView */
    private fun setupRecyclerView() {
        // 创建搜索适配器
        searchAdapter = TvMusicSearchAdapter(
            onItemClick = { music ->
                playMusic(music, music.brTypes.lastOrNull() ?: MusicBrType.MP3_320)
            },
            onItemLongClick = { music ->
                showBrSelectDialog(music)
                true
            },
            onSelectionChange = { selectedIds ->
                selectionChangeListener?.invoke(selectedIds)
            },
            onArtistClick = { music ->
                if (music.artistId.isNotEmpty()) {
                    // Only songs with a non-empty artistId open the artist screen, using the
                    // source that is current at click time.
                    val intent = MusicDetailIntents.putArtistExtras(
                        Intent(requireContext(), TvArtistDetailActivity::class.java),
                        currentSource, music.artistId, music.artists
                    )
                    startActivity(intent)
                }
            }
        )

        // 设置网格布局管理器
        val fixedSpanCount = 4
        // The adapter and the layout manager get the same span count so the adapter can find the
        // rightmost column.
        searchAdapter.setGridSpanCount(fixedSpanCount)
        val gridLayoutManager = GridLayoutManager(requireContext(), fixedSpanCount)
        binding.rvResults.layoutManager = gridLayoutManager
        binding.rvResults.adapter = currentAdapter()

        // 设置滚动监听，实现加载更多
        binding.rvResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = recyclerView.adapter?.itemCount ?: 0

                // 当滚动到最后一行时加载更多
                if (lastVisiblePosition >= totalItemCount - fixedSpanCount && hasMore && !isLoading) {
                    loadMore()
                }
            }
        })
    }

    /** 获取当前活跃的适配器 */
    private fun currentAdapter(): androidx.recyclerview.widget.RecyclerView.Adapter<*> {
        // Always returns the single search adapter, whatever the source.
        return searchAdapter
    }

    /** 清空当前结果 */
    private fun clearCurrentResults() {
        musicList.clear()
        searchAdapter.submitList(emptyList())
        hasMore = false
    }

    /** 给最右列 item 设置 focusNextRight */
    fun setNextFocusRightIdForRightmostItems(viewId: Int) {
        searchAdapter.setNextFocusRightId(viewId)
    }

    /** 设置加载和空状态视图 */
    private fun setupLoadingAndEmpty() {
        binding.emptyView.visibility = View.GONE
        binding.progressLoading.visibility = View.GONE
    }

    /** 加载更多 */
    private fun loadMore() {
        if (isLoading) return
        // The page advances before the request is made; Kuwo receives it as is, and Netease
        // receives it plus one.
        currentPage++
        doSearch(currentKeyword, currentPage, searchGeneration, isLoadMore = true)
    }

    /**
     * 执行搜索
     *
     * @param isLoadMore 是否为加载更多操作（true 时不展示全屏 loading）
     */
    private fun doSearch(keyword: String, page: Int, generation: Int, isLoadMore: Boolean = false) {
        // Set on the main thread before launch so that repeated onScrolled calls see it at once
        // and do not start duplicate loads.
        isLoading = true

        if (!isLoadMore) {
            binding.progressLoading.visibility = View.VISIBLE
            binding.emptyView.visibility = View.GONE
        }

        // Replacing searchJob lets performSearch, loadChart and onDestroyView cancel whichever
        // page request is running.
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = when (currentSource) {
                    MusicSource.KUWO -> searchKuwo(keyword, page)
                    MusicSource.NETEASE -> searchNetease(keyword, page)
                }
                // A job cancelled during the fetch returns here without touching UI state.
                if (!isActive) return@launch
                handleSearchResult(result, isLoadMore, generation)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isActive) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(requireContext(), e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
            } finally {
                // Cleanup runs only for a job that was not cancelled; a superseded job leaves
                // isLoading to the search that replaced it.
                if (isActive) {
                    withContext(Dispatchers.Main) {
                        isLoading = false
                        binding.progressLoading.visibility = View.GONE
                        updateEmptyView(musicList.isEmpty())
                    }
                }
            }
        }
    }

    /** 搜索请求切到 IO 线程，不阻塞主线程 */
    private suspend fun searchKuwo(keyword: String, page: Int): MusicSearchResult = withContext(Dispatchers.IO) {
        // SearchKuwoCoroutine receives this fragment and is run on the IO dispatcher.
        SearchKuwoCoroutine(keyword, page, this@TvMusicSearchFragment).invokeSuspend()
    }

    private suspend fun searchNetease(keyword: String, page: Int): MusicSearchResult = withContext(Dispatchers.IO) {
        // The internal page is zero-based, so page 0 is requested from Netease as page 1, with
        // pageSize results.
        neteaseHandler.search(keyword, page + 1, pageSize)
    }

    /** UI 操作切回主线程；不过期时才应用结果 */
    private suspend fun handleSearchResult(result: MusicSearchResult, isLoadMore: Boolean, generation: Int) {
        withContext(Dispatchers.Main) {
            // Reading searchGeneration on the main thread keeps this check in order with
            // performSearch and loadChart, which also run there.
            if (generation != searchGeneration) return@withContext
            // A first page replaces the list and a load-more page appends to it; the adapter gets
            // a copy, not the mutable list itself.
            if (!isLoadMore) musicList.clear()
            musicList.addAll(result.musics)
            // A full page, for example 30 of 30, means more may exist; 12 results end paging.
            hasMore = result.musics.size >= pageSize
            searchAdapter.submitList(musicList.toList())
            // Cleared before updateEmptyView, since that method only shows the empty view when
            // nothing is loading.
            isLoading = false
            updateEmptyView(musicList.isEmpty())
        }
    }

    /** 更新空状态显示 */
    internal fun updateEmptyView(isEmpty: Boolean) {
        // An empty list during a load keeps the list visible and the empty view hidden.
        if (isEmpty && !isLoading) {
            binding.emptyView.visibility = View.VISIBLE
            binding.rvResults.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.rvResults.visibility = View.VISIBLE
        }
    }

    /** 显示音质选择弹窗 */
    private fun showBrSelectDialog(music: Music) {
        // Long-pressing a song that has no quality levels shows a toast instead of the dialog.
        if (music.brTypes.isEmpty()) {
            Toast.makeText(requireContext(), "该歌曲暂无可用音质", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_br_select, null)

        dialogView.findViewById<TextView>(R.id.tv_song_info).text = music.displayName

        val brRadios = mapOf(
            MusicBrType.MP3_128 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_128),
            MusicBrType.MP3_192 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_192),
            MusicBrType.MP3_320 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_320),
            MusicBrType.FLAC to dialogView.findViewById<RadioButton>(R.id.rb_flac),
            MusicBrType.FLAC_HR to dialogView.findViewById<RadioButton>(R.id.rb_flac_hr)
        )
        // Quality levels the song lacks are hidden as well as disabled, so only available ones can
        // be chosen.
        brRadios.forEach { (type, radio) ->
            val available = type in music.brTypes
            radio.isEnabled = available
            radio.visibility = if (available) View.VISIBLE else View.GONE
        }

        // Pre-checks the available level with the highest enum ordinal; since brTypes is non-empty
        // here, bestQuality is never null.
        val bestQuality = music.brTypes.maxByOrNull { it.ordinal }
        brRadios[bestQuality ?: MusicBrType.MP3_128]?.isChecked = true

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // Takes the first checked entry in map order; if none is checked, the dialog closes
            // without playing.
            val selectedBr = brRadios.entries.firstOrNull { it.value.isChecked }?.key
            dialog.dismiss()
            selectedBr?.let { playMusic(music, it) }
        }

        dialog.show()
    }

    /** 播放歌曲 */
    private fun playMusic(music: Music, brType: MusicBrType) {
        // Launched in the fragment's own scope, not the view's, so the play call outlives view
        // destruction.
        lifecycleScope.launch { playerManager.playMusic(music, brType) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the source and keyword from newInstance; a missing or empty keyword keeps the
        // current one.
        arguments?.let { args ->
            (args.getSerializable(ARG_SOURCE) as? MusicSource)?.let {
                currentSource = it
            }
            val keyword = args.getString(ARG_KEYWORD, "")
            if (keyword.isNotEmpty()) {
                currentKeyword = keyword
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTvMusicSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both singletons are fetched before any search or chart load can use them.
        neteaseHandler = NeteaseSearchHandler.getInstance(requireContext())
        playerManager = MusicPlayerManager.getInstance(requireContext())

        // The adapter must exist before performSearch below, because clearCurrentResults submits
        // to it.
        setupRecyclerView()
        setupLoadingAndEmpty()
        loadingContainer = view.findViewById(R.id.loading_container)
        tvProgress = view.findViewById(R.id.tv_progress)

        // 有初始关键词时立即搜索
        if (currentKeyword.isNotEmpty()) {
            performSearch(currentKeyword)
        }
    }

    override fun onDestroyView() {
        // Cancels the running job before the binding is nulled, so no coroutine reaches a
        // destroyed view.
        searchJob?.cancel()
        searchJob = null
        super.onDestroyView()
        _binding = null
    }
}
