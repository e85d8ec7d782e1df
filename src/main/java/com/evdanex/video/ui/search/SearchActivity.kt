/*
 * Runs a search screen that finds movies by title, or actors by name, and shows search history and
 * hot keyword chips while no search is active. A keyword can come from the text box, a chip or the
 * launching intent. performSearch resets the paging state and hands the keyword to searchVod or
 * searchActor, and searchVod falls back to searchVodByActor when its first page is empty. The
 * three movie-search methods and the scroll listener share currentKeyword, currentPage, isLoading,
 * hasMoreData, vodList and searchSourceType, and the listener picks which method loads the next
 * page from searchSourceType. Clearing the text box calls resetSearchPage, which cancels the
 * running searchJob and restores the idle layout.
 */
package com.evdanex.video.ui.search

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.adapter.ActorSearchAdapter
import com.evdanex.video.adapter.VodGridAdapter
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.model.VodListInfo
import com.evdanex.video.databinding.ActivitySearchBinding
import com.evdanex.video.ui.actor.ActorDetailActivity
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.utils.OrientationUtils
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 搜索页面
 * 支持搜索影片和演员
 */
class SearchActivity : AppCompatActivity() {

    /**
     * Both are resolved from App.instance on first access, not at construction.
     */
    private val vodRepository by lazy { App.instance.vodRepository }
    private val preferenceHelper by lazy { App.instance.preferenceHelper }
    private lateinit var binding: ActivitySearchBinding
    private lateinit var vodAdapter: VodGridAdapter
    private lateinit var actorAdapter: ActorSearchAdapter
    private lateinit var historyAdapter: StringAdapter
    private lateinit var hotAdapter: StringAdapter
    /**
     * Holds the coroutine launched by the most recent search method, since each one overwrites it.
     * performSearch and resetSearchPage cancel it before starting over.
     */
    private var searchJob: Job? = null
    /**
     * 0 means the movie tab and any other value means the actor tab. It mirrors the selected tab
     * position and decides what performSearch runs and which hint updateSearchHint shows.
     */
    private var currentSearchType = 0
    /**
     * True only while resetSearchPage calls setText(""), so afterTextChanged ignores the empty
     * text that call produces.
     */
    private var isResetting = false
    // 分页相关
    private var currentKeyword = ""
    /**
     * One-based page index. searchVod and searchVodByDirector turn it into an offset, for example
     * page 3 gives (3 - 1) * 20 = 40; searchVodByActor passes it as a page number.
     */
    private var currentPage = 1
    /**
     * Blocks overlapping movie requests. It is set before the coroutine starts and cleared as soon
     * as the response arrives, so the scroll listener cannot queue a second page meanwhile.
     */
    private var isLoading = false
    /**
     * Becomes false once a page returns fewer than pageSize rows, which stops further load-more
     * calls.
     */
    private var hasMoreData = true
    private val pageSize = 20
    /**
     * Rows accumulated over every loaded page. Each update submits a copy (toList) to the adapter,
     * so later appends do not change the list the adapter already holds.
     */
    private val vodList = mutableListOf<Vod>()
    // 搜索来源类型：vod=影片搜索, actor=演员参演查询, director=导演作品查询
    private var searchSourceType = "vod"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        val keyword = intent.getStringExtra("keyword")
        val searchType = intent.getStringExtra("search_type")

        // 软键盘搜索键
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                true
            } else {
                false
            }
        }

        binding.btnSearch.setOnClickListener { performSearch() }
        
        // 监听搜索框文本变化，当文本为空时重置页面
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // 避免 resetSearchPage 里 setText("") 递归触发
                if (isResetting) return
                if (s.isNullOrEmpty()) {
                    resetSearchPage()
                }
            }
        })

        // Tab切换
        initTabLayout()

        // 如果有预设关键词，搜索类型也从上一个页面传进来：
        if (!keyword.isNullOrEmpty()) {
            // The text is non-empty, so the text watcher registered above does not trigger a
            // reset.
            binding.etSearch.setText(keyword)
            when (searchType) {
                // 如果是演员，显示该演员参演的影片：
                "actor" -> {
                    binding.tabLayout.getTabAt(0)?.select()
                    currentSearchType = 0
                    currentKeyword = keyword
                    currentPage = 1
                    hasMoreData = true
                    vodList.clear()
                    searchSourceType = "actor"
                    // The actor and director branches set the paging state themselves instead of
                    // calling performSearch, so the keyword is not added to history and
                    // searchSourceType keeps later pages on the same query type.
                    searchVodByActor(keyword, false)
                }
                // 如果是导演，显示该导演的影片：
                "director" -> {
                    binding.tabLayout.getTabAt(0)?.select()
                    currentSearchType = 0
                    currentKeyword = keyword
                    currentPage = 1
                    hasMoreData = true
                    vodList.clear()
                    searchSourceType = "director"
                    searchVodByDirector(keyword, false)
                }
                else -> {
                    binding.tabLayout.getTabAt(0)?.select()
                    currentSearchType = 0
                    // Plain keywords go through performSearch, which also records history;
                    // loadSearchHistory skips the refresh here because the history adapter does
                    // not exist yet.
                    performSearch()
                }
            }
        }

        // 影片结果列表
        vodAdapter = VodGridAdapter { vod ->
            val intent = Intent(this, PlayerActivity::class.java).apply {
                putExtra("vod_id", vod.id)
                putExtra("vod_name", vod.name)
            }
            startActivity(intent)
        }
        // The span count comes from an integer resource that can differ per configuration, and
        // onConfigurationChanged reads it again.
        binding.rvResults.layoutManager = GridLayoutManager(
            this,
            resources.getInteger(R.integer.grid_span_search)
        )
        binding.rvResults.adapter = vodAdapter
        // Registers the scroll listener that requests the next page.
        setupPagination()

        // 演员结果列表
        actorAdapter = ActorSearchAdapter { actor ->
            val intent = Intent(this, ActorDetailActivity::class.java).apply {
                putExtra("actor_id", actor.id)
            }
            startActivity(intent)
        }
        binding.rvActorResults.layoutManager = LinearLayoutManager(this)
        binding.rvActorResults.adapter = actorAdapter

        // 历史搜索
        historyAdapter = StringAdapter { keyword ->
            binding.etSearch.setText(keyword)
            // A tapped chip is written into the box and searched like typed text, so it is added
            // to history again.
            performSearch()
        }
        binding.rvHistory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvHistory.adapter = historyAdapter

        // 热门搜索
        hotAdapter = StringAdapter { keyword ->
            binding.etSearch.setText(keyword)
            performSearch()
        }
        binding.rvHot.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvHot.adapter = hotAdapter

        // History is read from preferences at once; hot keywords arrive later from the network.
        loadSearchHistory()
        loadHotSearches()
    }

    /**
     * Called only for configuration changes the activity handles without being recreated, so the
     * grid columns are updated in place.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (binding.rvResults.layoutManager as? GridLayoutManager)?.spanCount =
            resources.getInteger(R.integer.grid_span_search)
    }

    /** ========= Tab ========= */

    private fun initTabLayout() {
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab is treated as the movie tab.
                currentSearchType = tab?.position ?: 0
                updateSearchHint()
                // The search runs again only while a result list is visible, that is, after a
                // search; on the idle history screen switching tabs only changes the hint.
                if (binding.rvResults.visibility == View.VISIBLE || binding.rvActorResults.visibility == View.VISIBLE) {
                    performSearch()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun updateSearchHint() {
        binding.etSearch.hint = if (currentSearchType == 0) "搜索影片" else "搜索演员"
    }

    /** ========= 历史 / 热搜 ========= */

    private fun loadSearchHistory() {
        // 预设关键词的搜索可能在适配器创建前触发，稍后 onCreate 会再加载
        if (!::historyAdapter.isInitialized) return
        val history = preferenceHelper.getSearchHistory()
        historyAdapter.submitList(history)
    }

    private fun loadHotSearches() {
        lifecycleScope.launch {
            try {
                // A server list is used only when code is 1 and data is non-empty. Any other
                // response, or any exception, shows the fixed list of five keywords.
                val response = App.instance.apiService.getHotSearches()
                if (response.code == 1 && response.data.isNotEmpty()) {
                    hotAdapter.submitList(response.data)
                } else {
                    hotAdapter.submitList(listOf("流浪地球", "狂飙", "三体", "满江红", "阿凡达"))
                }
            } catch (e: Exception) {
                hotAdapter.submitList(listOf("流浪地球", "狂飙", "三体", "满江红", "阿凡达"))
            }
        }
    }

    /** ========= 搜索 ========= */

    private fun performSearch() {
        // The text is trimmed, so input made only of whitespace gets the toast and starts no
        // request.
        val keyword = binding.etSearch.text.toString().trim()
        if (keyword.isEmpty()) {
            Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show()
            return
        }

        // 保存搜索历史
        preferenceHelper.addSearchHistory(keyword)
        // Reloads history so the keyword just saved shows up as a chip.
        loadSearchHistory()

        currentKeyword = keyword
        currentPage = 1
        hasMoreData = true
        // The previous job is cancelled before isLoading is cleared; otherwise a request still in
        // flight would make searchVod return at its isLoading guard.
        searchJob?.cancel()
        isLoading = false
        vodList.clear()
        // Every typed search starts as a title search; searchVod may switch this to "actor".
        searchSourceType = "vod"
        binding.layoutHistory.visibility = View.GONE

        if (currentSearchType == 0) {
            searchVod(keyword, false)
        } else {
            searchActor(keyword)
        }
    }

    /**
     * 重置搜索页面到初始状态（类似冷启动）
     */
    private fun resetSearchPage() {
        // The flag must be raised before setText so that afterTextChanged returns early instead of
        // calling this method again.
        isResetting = true
        searchJob?.cancel()
        searchJob = null

        // 清空输入框
        binding.etSearch.setText("")
        isResetting = false

        // 清空搜索状态
        currentKeyword = ""
        currentPage = 1
        isLoading = false
        hasMoreData = true
        vodList.clear()
        searchSourceType = "vod"

        // 清空结果列表
        vodAdapter.submitList(emptyList())
        actorAdapter.submitList(emptyList())

        binding.progressBar.visibility = View.GONE
        binding.rvResults.visibility = View.GONE
        binding.rvActorResults.visibility = View.GONE

        // 显示历史/热搜布局
        binding.layoutHistory.visibility = View.VISIBLE
        loadSearchHistory()
    }

    /** 影片搜索（分页） */
    private fun searchVod(keyword: String, isLoadMore: Boolean = false) {
        // 禁止重复加载：如果正在加载，直接返回
        if (isLoading) {
            return
        }
        
        // 先设置 Loading 状态，避免竞态条件（在协程启动前设置，确保同步生效）
        isLoading = true
        
        binding.rvActorResults.visibility = View.GONE
        binding.rvResults.visibility = View.VISIBLE

        // Runs on lifecycleScope, so the request is cancelled when the activity is destroyed.
        searchJob = lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE

            // For example, page 1 gives offset 0 and page 2 gives offset 20.
            val offset = (currentPage - 1) * pageSize
            val result = vodRepository.searchVod(keyword, offset, pageSize)
            binding.progressBar.visibility = View.GONE
            // Cleared before the result is examined, so both outcomes leave loading unlocked for
            // the fallback call below and for the next page.
            isLoading = false

            result.fold(
                onSuccess = { pageDto: VodListInfo ->
                    if (!isLoadMore) {
                        // A new search replaces earlier rows and a load-more appends to them.
                        vodList.clear()
                    }
                    vodList.addAll(pageDto.rows)
                    vodAdapter.submitList(vodList.toList())

                    // 判断是否还有更多数据
                    hasMoreData = pageDto.rows.size >= pageSize

                    // 如果直接搜索匹配不到影片，就默认切到演员查询逻辑：
                    if (vodList.isEmpty() && !isLoadMore) {
                        // Fires only when a first page returns no rows. currentPage is still 1,
                        // isLoading is already false so the guard in searchVodByActor passes, and
                        // later scroll pages go to the actor query.
                        searchSourceType = "actor"
                        // 按演员名查询参演影片：
                        searchVodByActor(keyword, false)
                    }
                },
                onFailure = { e ->
                    isLoading = false
                    Toast.makeText(this@SearchActivity, "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            )
        }
    }

    /**
     * 演员搜索：按名称查询演员列表
     */
    private fun searchActor(keyword: String) {
        // The actor search loads one list of at most 20 names with no paging. It leaves isLoading
        // and the movie paging state untouched.
        binding.rvResults.visibility = View.GONE
        binding.rvActorResults.visibility = View.VISIBLE

        searchJob = lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE
            try {
                val response = App.instance.apiService.getActorList(
                    ac = "list", limit = 20, name = keyword
                )
                binding.progressBar.visibility = View.GONE
                // A code of 1 means success; otherwise the server's msg is shown.
                if (response.code == 1) {
                    actorAdapter.submitList(response.list)
                    if (response.list.isEmpty()) {
                        Toast.makeText(this@SearchActivity, "未找到相关演员", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@SearchActivity, "搜索失败: ${response.msg}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Rethrowing cancellation keeps a search cancelled by a newer one from showing a
                // failure toast.
                if (e is CancellationException) throw e
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this@SearchActivity, "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 按演员查询影片
     */
    private fun searchVodByActor(actorName: String, isLoadMore: Boolean = false) {
        // 禁止重复加载：如果正在加载，直接返回
        if (isLoading) {
            return
        }
        
        isLoading = true
        binding.rvActorResults.visibility = View.GONE
        binding.rvResults.visibility = View.VISIBLE
        binding.layoutHistory.visibility = View.GONE

        searchJob = lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE
            try {
                // This endpoint pages by page number and size instead of by offset.
                val response = App.instance.apiService.searchVodByActor(
                    actorName = actorName,
                    limit = pageSize,
                    page = currentPage
                )
                binding.progressBar.visibility = View.GONE
                isLoading = false
                if (response.code == 1) {
                    // This local list shadows the field, which is why the field is written through
                    // this@SearchActivity below.
                    val vodList = response.list.map { it.toVod() }
                    if (!isLoadMore) {
                        this@SearchActivity.vodList.clear()
                    }
                    this@SearchActivity.vodList.addAll(vodList)
                    vodAdapter.submitList(this@SearchActivity.vodList.toList())
                    // Decided by this page alone: 20 rows keeps paging on, while 7 rows stops it.
                    hasMoreData = vodList.size >= pageSize
                    // Tests the accumulated list, so the toast appears only when nothing at all
                    // was found, not when a later page comes back empty.
                    if (this@SearchActivity.vodList.isEmpty()) {
                        Toast.makeText(this@SearchActivity, "未找到该演员参演的影片", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@SearchActivity, "搜索失败: ${response.msg}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                binding.progressBar.visibility = View.GONE
                isLoading = false
                Toast.makeText(this@SearchActivity, "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 按导演搜索影片 */
    private fun searchVodByDirector(directorName: String, isLoadMore: Boolean = false) {
        // 禁止重复加载：如果正在加载，直接返回
        if (isLoading) {
            return
        }
        
        isLoading = true
        binding.rvActorResults.visibility = View.GONE
        binding.rvResults.visibility = View.VISIBLE
        binding.layoutHistory.visibility = View.GONE

        searchJob = lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE
            val offset = (currentPage - 1) * pageSize
            // Uses the same keyword search as searchVod, with the director's name as the keyword.
            // Unlike searchVod it has no actor fallback and shows its own empty message.
            val result = vodRepository.searchVod(directorName, offset, pageSize)
            binding.progressBar.visibility = View.GONE
            isLoading = false
            result.fold(
                onSuccess = { pageDto: VodListInfo ->
                    if (!isLoadMore) {
                        vodList.clear()
                    }
                    vodList.addAll(pageDto.rows)
                    vodAdapter.submitList(vodList.toList())
                    hasMoreData = pageDto.rows.size >= pageSize
                    if (vodList.isEmpty()) {
                        Toast.makeText(this@SearchActivity, "未找到该导演的影片", Toast.LENGTH_SHORT).show()
                    }
                },
                onFailure = { e: Throwable ->
                    isLoading = false
                    Toast.makeText(this@SearchActivity, "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            )
        }
    }

    /**
     * 设置分页加载
     */
    private fun setupPagination() {
        // RecyclerView also calls onScrolled after a layout changes the visible range, so the
        // check can run without the user scrolling.
        binding.rvResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                // 无论方向如何，只要滚动到底部附近就加载更多
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                // 当滚动到距离底部 6 个 item 时开始加载
                if (!isLoading && hasMoreData && currentKeyword.isNotEmpty()) {
                    // Loads more once the last visible position is within 6 items of the end. For
                    // example, with 40 items, the first visible at 30 and 6 visible, 36 >= 34
                    // triggers a load.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount - 6) {
                        // The page is advanced before the call, and the chosen method reads
                        // currentPage when its coroutine builds the request.
                        currentPage++
                        // 根据搜索来源类型调用对应的搜索方法
                        when (searchSourceType) {
                            "actor" -> searchVodByActor(currentKeyword, true)
                            "director" -> searchVodByDirector(currentKeyword, true)
                            else -> searchVod(currentKeyword, true)
                        }
                    }
                }
            }
        })
    }

    /** ========= 简单字符串适配器（历史/热门复用） ========= */

    inner class StringAdapter(
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<StringAdapter.ViewHolder>() {

        /**
         * Replaced as a whole by submitList, never changed in place.
         */
        private var items = listOf<String>()

        fun submitList(newItems: List<String>) {
            items = newItems
            // With no diffing, every row is rebound on each submit.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val textView = TextView(parent.context)
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Margin and padding values are raw pixels, not dp.
                marginEnd = 16
            }
            textView.layoutParams = params
            textView.setPadding(32, 16, 32, 16)
            // ARGB hex literals are Long in Kotlin, so they are converted to Int for the color
            // setters.
            textView.setBackgroundColor(0xFFE3F2FD.toInt())
            textView.setTextColor(0xFF1976D2.toInt())
            textView.textSize = 14f
            return ViewHolder(textView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
            fun bind(item: String) {
                textView.text = item
                // The listener is set again on each bind, so a recycled holder always reports the
                // item it now shows.
                textView.setOnClickListener { onClick(item) }
            }
        }
    }
}
