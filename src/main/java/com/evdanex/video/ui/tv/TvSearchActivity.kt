/*
 * Runs a remote-control search screen: before a search it shows saved history and hot keywords,
 * and after one it shows a 5-column grid of results. performSearch resets the shared paging state
 * (currentKeyword, currentPage, hasMoreData, isLoading, searchSourceType, vodList) and starts a
 * title search through the repository. If the first title page comes back empty, it switches to an
 * actor search through the API service. The scroll listener reads that same state to load the next
 * page from whichever source is active. Both search methods append to vodList, push a copy to the
 * grid adapter and move focus after layout.
 */
package com.evdanex.video.ui.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.data.model.Vod
import com.evdanex.video.ui.tv.adapter.TvVodGridAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * TV搜索Activity
 * 支持遥控器操作的搜索功能
 */
class TvSearchActivity : FragmentActivity() {

    /**
     * Resolved from App.instance on first use, so nothing is looked up until a search, history
     * load or hot-keyword request actually runs.
     */
    private val vodRepository by lazy { App.instance.vodRepository }
    private val preferenceHelper by lazy { App.instance.preferenceHelper }
    private val apiService by lazy { App.instance.apiService }

    private lateinit var etSearch: TextView
    private lateinit var btnSearch: View
    private lateinit var btnBack: View
    private lateinit var rvResults: RecyclerView
    private lateinit var rvHistory: RecyclerView
    private lateinit var rvHot: RecyclerView
    private lateinit var layoutHistory: View
    private lateinit var progressBar: View
    private lateinit var tvEmpty: TextView

    private lateinit var vodAdapter: TvVodGridAdapter
    private lateinit var historyAdapter: KeywordAdapter
    private lateinit var hotAdapter: KeywordAdapter

    // 分页加载相关
    private var currentPage = 0
    /**
     * Each page holds 20 items, which is 4 full rows of the 5-column grid. The title search uses
     * offset = currentPage * pageSize, so currentPage 2 asks for offset 40 and limit 20.
     */
    private val pageSize = 20 // TV版每页20个（5列×4行）
    /**
     * Set before a request is launched and cleared once it answers. Both search methods return
     * early while it is true, and the scroll listener checks it, so only one page request runs at
     * a time.
     */
    private var isLoading = false
    /**
     * Holds the latest launched search coroutine so performSearch can cancel it before starting a
     * new keyword.
     */
    private var searchJob: Job? = null
    /**
     * True only while the last page came back full. A page of 19 rows sets it false, and the
     * scroll listener then stops asking for more.
     */
    private var hasMoreData = true
    /**
     * Empty until the first valid search, and the scroll listener will not page while it is empty.
     */
    private var currentKeyword = ""
    
    // 搜索结果状态
    private val vodList = mutableListOf<Vod>()
    /**
     * Chooses which method scroll paging calls. It becomes "actor" only when the first title page
     * is empty, and performSearch resets it to "vod".
     */
    private var searchSourceType = "vod" // vod: 搜索影视, actor: 搜索演员

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViews must run before initAdapters and setupListeners, because both read the
        // lateinit view fields.
        setContentView(R.layout.activity_tv_search)

        initViews()
        initAdapters()
        setupListeners()
        loadSearchHistory()
        loadHotSearches()

        // 检查是否有传入的关键词
        val keyword = intent.getStringExtra("keyword")
        // A non-empty "keyword" extra fills the field and searches at once; otherwise focus starts
        // on the input field.
        if (!keyword.isNullOrEmpty()) {
            etSearch.text = keyword
            performSearch()
        } else {
            etSearch.requestFocus()
        }
    }

    private fun initViews() {
        etSearch = findViewById(R.id.et_search)
        btnSearch = findViewById(R.id.btn_search)
        btnBack = findViewById(R.id.btn_back)
        rvResults = findViewById(R.id.rv_results)
        rvHistory = findViewById(R.id.rv_history)
        rvHot = findViewById(R.id.rv_hot)
        layoutHistory = findViewById(R.id.layout_history)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)
    }

    private fun initAdapters() {
        // 搜索结果适配器 - 5列网格
        vodAdapter = TvVodGridAdapter(
            onItemClick = { vod -> openDetail(vod) }
        )
        // Five columns match pageSize so that one page fills whole rows.
        rvResults.apply {
            layoutManager = GridLayoutManager(this@TvSearchActivity, 5)
            adapter = vodAdapter
        }
        
        // 设置分页监听
        setupPagination()

        // 搜索历史适配器
        historyAdapter = KeywordAdapter { keyword ->
            etSearch.text = keyword
            // The click only puts the keyword into the field; performSearch then reads, trims and
            // records it like typed input.
            performSearch()
        }
        rvHistory.apply {
            layoutManager = LinearLayoutManager(this@TvSearchActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = historyAdapter
        }

        // 热门搜索适配器
        hotAdapter = KeywordAdapter { keyword ->
            etSearch.text = keyword
            performSearch()
        }
        rvHot.apply {
            layoutManager = LinearLayoutManager(this@TvSearchActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = hotAdapter
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnSearch.setOnClickListener { performSearch() }

        // Treats either the IME search action or an Enter key event as a submit and consumes it;
        // any other action falls through unhandled.
        etSearch.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                performSearch()
                true
            } else {
                false
            }
        }

        // 设置焦点处理
        setupFocusNavigation()
    }

    private fun setupFocusNavigation() {
        // Focused buttons grow slightly so the D-pad position is visible on a TV; losing focus
        // restores scale 1.0.
        btnBack.setOnFocusChangeListener { _, hasFocus ->
            val scale = if (hasFocus) 1.1f else 1.0f
            btnBack.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
        }

        btnSearch.setOnFocusChangeListener { _, hasFocus ->
            val scale = if (hasFocus) 1.05f else 1.0f
            btnSearch.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
        }

        // 设置方向键导航
        btnBack.nextFocusRightId = R.id.et_search
        // These links form a left/right D-pad chain: back button, then search field, then search
        // button.
        etSearch.nextFocusLeftId = R.id.btn_back
        etSearch.nextFocusRightId = R.id.btn_search
        btnSearch.nextFocusLeftId = R.id.et_search
    }

    private fun loadSearchHistory() {
        // Called again after each search so the newly saved keyword shows up when the history
        // layout is shown again.
        val history = preferenceHelper.getSearchHistory()
        historyAdapter.submitList(history)
    }

    private fun loadHotSearches() {
        // 从API获取热门搜索词
        lifecycleScope.launch {
            try {
                // Only code 1 with a non-empty list counts as success. Any other code, an empty
                // list or a thrown exception shows the fixed default list instead.
                val response = apiService.getHotSearches()
                if (response.code == 1 && response.data.isNotEmpty()) {
                    hotAdapter.submitList(response.data)
                } else {
                    // 如果API返回空，显示默认热门搜索
                    hotAdapter.submitList(getDefaultHotSearches())
                }
            } catch (e: Exception) {
                // 出错时显示默认热门搜索
                hotAdapter.submitList(getDefaultHotSearches())
            }
        }
    }

    /**
     * Fixed fallback keywords used whenever the hot-search request fails or returns nothing
     * usable.
     */
    private fun getDefaultHotSearches(): List<String> {
        return listOf(
            "流浪地球",
            "狂飙",
            "三体",
            "满江红",
            "阿凡达",
            "复仇者联盟",
            "哪吒"
        )
    }

    private fun performSearch() {
        // Blank or whitespace-only input only shows a toast. All state, including any running
        // search, is left unchanged.
        val keyword = etSearch.text.toString().trim()
        if (keyword.isEmpty()) {
            Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show()
            return
        }

        // 保存到搜索历史
        preferenceHelper.addSearchHistory(keyword)
        // Refreshes the history strip right after saving, so its order reflects whatever
        // addSearchHistory stored.
        loadSearchHistory()
        
        // 重置状态
        currentKeyword = keyword
        // Starts the new keyword from page 0 with an empty grid and the title source.
        currentPage = 0
        hasMoreData = true
        vodList.clear()
        vodAdapter.submitList(emptyList())
        searchSourceType = "vod"
        // The old job is cancelled and isLoading is cleared. Without clearing it, the guard in
        // searchVod would reject this search while the cancelled request was still marked as
        // loading.
        searchJob?.cancel()
        isLoading = false

        // 优先搜索影视名称
        layoutHistory.visibility = View.GONE
        // Hides the history area and shows the grid before the request returns; the progress bar
        // covers the wait.
        rvResults.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        
        searchVod(keyword, isLoadMore = false)
    }

    private fun searchVod(keyword: String, isLoadMore: Boolean = false) {
        // Returns silently while another request is in flight, so a second trigger is dropped, not
        // queued.
        if (isLoading) return
        
        // 如果是加载更多，记录当前焦点位置
        val savedFocusPosition = if (isLoadMore) {
            // For load-more only, records the adapter position of the focused grid item, so focus
            // can return there after the list is resubmitted. It is -1 when nothing in the grid
            // has focus.
            rvResults.findFocus()?.let { focusedView ->
                rvResults.getChildAdapterPosition(focusedView)
            } ?: -1
        } else {
            -1
        }
        
        // Set before the coroutine starts, so scroll events during the request cannot launch a
        // second page.
        isLoading = true
        
        searchJob = lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            
            // With currentPage 1 this requests offset 20 and limit 20. The result is a Result
            // whose onSuccess or onFailure branch runs below.
            val result = vodRepository.searchVod(
                keyword = keyword,
                offset = currentPage * pageSize,
                limit = pageSize
            )
            
            progressBar.visibility = View.GONE
            // Cleared before the result is handled, so the actor fallback below can pass its own
            // isLoading guard.
            isLoading = false
            
            result.onSuccess { pageInfo ->
                // 如果是加载更多，追加数据；否则替换数据
                if (isLoadMore) {
                    // A load-more appends to what is shown, and a first page replaces it.
                    vodList.addAll(pageInfo.rows)
                } else {
                    vodList.clear()
                    vodList.addAll(pageInfo.rows)
                }
                // Submits a snapshot so later changes to vodList do not alter the list the adapter
                // already holds.
                vodAdapter.submitList(vodList.toList())
                
                // 恢复焦点
                rvResults.post {
                    // Posted so it runs after the grid applies the new list. The view holder is
                    // null if that position is not laid out, and then nothing gets focus.
                    if (isLoadMore && savedFocusPosition >= 0 && savedFocusPosition < vodList.size) {
                        // 加载更多时，恢复到之前的焦点位置
                        val viewHolder = rvResults.findViewHolderForAdapterPosition(savedFocusPosition)
                        viewHolder?.itemView?.requestFocus()
                    }
                }
                
                // 判断是否还有更多数据
                hasMoreData = pageInfo.rows.size >= pageSize
                
                // An empty first page switches to the actor source, with currentPage still 0 so
                // the actor search asks for page 1. An empty load-more shows the empty text, and
                // results move focus to the first cell.
                if (vodList.isEmpty() && !isLoadMore) {
                    // 搜索影视无结果，尝试搜索演员
                    searchSourceType = "actor"
                    searchVodByActor(keyword, isLoadMore = false)
                } else if (vodList.isEmpty()) {
                    // Reached only when a load-more finishes with vodList still empty.
                    tvEmpty.visibility = View.VISIBLE
                    rvResults.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.GONE
                    rvResults.visibility = View.VISIBLE
                    
                    // 如果是首次加载，将焦点移到第一项
                    if (!isLoadMore) {
                        // Posted so the first cell exists before focus moves to it; on a first
                        // page focus leaves the search field for the grid.
                        rvResults.post {
                            val firstVisibleView = rvResults.layoutManager?.findViewByPosition(0)
                            firstVisibleView?.requestFocus()
                        }
                    }
                }
            }.onFailure { error ->
                progressBar.visibility = View.GONE
                // A failed first page shows the empty text. A failed load-more keeps the loaded
                // results and only shows a toast.
                isLoading = false
                if (!isLoadMore) {
                    tvEmpty.visibility = View.VISIBLE
                    rvResults.visibility = View.GONE
                }
                Toast.makeText(
                    this@TvSearchActivity,
                    "搜索失败: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    
    /**
     * 设置分页监听
     */
    private fun setupPagination() {
        // Paging is driven by scroll position, so it only triggers when the grid actually scrolls.
        rvResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                // The cast relies on the GridLayoutManager set in initAdapters.
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                
                // 当剩余10个item时触发加载更多
                val loadMoreThreshold = 10
                // Fires once the last visible position reaches within 10 of the end. With 20
                // items, first visible 5 and 10 visible, 15 >= 10 loads the next page.
                if (!isLoading && hasMoreData && currentKeyword.isNotEmpty() &&
                    (visibleItemCount + firstVisibleItemPosition) >= (totalItemCount - loadMoreThreshold)) {
                    // The page number rises before the request, and the chosen search method reads
                    // it to build its offset or page number.
                    currentPage++
                    // 根据当前搜索类型加载更多
                    if (searchSourceType == "actor") {
                        searchVodByActor(currentKeyword, isLoadMore = true)
                    } else {
                        searchVod(currentKeyword, isLoadMore = true)
                    }
                }
            }
        })
    }
    
    /**
     * Mirrors searchVod, but calls the API service directly with a 1-based page (currentPage 0
     * becomes page 1), maps each item through toVod and handles exceptions itself. It has no
     * further fallback.
     */
    private fun searchVodByActor(actorName: String, isLoadMore: Boolean = false) {
        if (isLoading) return
        
        // 如果是加载更多，记录当前焦点位置
        val savedFocusPosition = if (isLoadMore) {
            rvResults.findFocus()?.let { focusedView ->
                rvResults.getChildAdapterPosition(focusedView)
            } ?: -1
        } else {
            -1
        }
        
        isLoading = true

        // Stored in searchJob like the title search, so performSearch can cancel an actor search
        // the same way.
        searchJob = lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE

            try {
                // Asks for pageSize items per page, and page is currentPage + 1.
                val response = apiService.searchVodByActor(
                    actorName = actorName,
                    limit = pageSize,
                    page = currentPage + 1
                )

                progressBar.visibility = View.GONE
                isLoading = false

                // Only code 1 counts as success; its list is converted to Vod and merged the same
                // way as title results.
                if (response.code == 1) {
                    val newVods = response.list.map { it.toVod() }
                    
                    if (isLoadMore) {
                        vodList.addAll(newVods)
                    } else {
                        vodList.clear()
                        vodList.addAll(newVods)
                    }
                    
                    vodAdapter.submitList(vodList.toList())
                    
                    // 恢复焦点
                    rvResults.post {
                        if (isLoadMore && savedFocusPosition >= 0 && savedFocusPosition < vodList.size) {
                            // 加载更多时，恢复到之前的焦点位置
                            val viewHolder = rvResults.findViewHolderForAdapterPosition(savedFocusPosition)
                            viewHolder?.itemView?.requestFocus()
                        }
                    }
                    
                    // 判断是否还有更多数据
                    hasMoreData = newVods.size >= pageSize
                    
                    // An empty actor result on a first page ends the search with the empty text
                    // shown.
                    if (vodList.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                        rvResults.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.GONE
                        rvResults.visibility = View.VISIBLE
                        
                        // 如果是首次加载，将焦点移到第一项
                        if (!isLoadMore) {
                            rvResults.post {
                                val firstVisibleView = rvResults.layoutManager?.findViewByPosition(0)
                                firstVisibleView?.requestFocus()
                            }
                        }
                    }
                } else {
                    // A non-success code keeps existing results during load-more and shows the
                    // server message in a toast.
                    if (!isLoadMore) {
                        tvEmpty.visibility = View.VISIBLE
                        rvResults.visibility = View.GONE
                    }
                    Toast.makeText(
                        this@TvSearchActivity,
                        "搜索失败: ${response.msg}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Rethrown so that a job cancelled by a new search ends quietly, without a toast
                // and without touching the shared state.
                if (e is CancellationException) throw e
                progressBar.visibility = View.GONE
                isLoading = false
                if (!isLoadMore) {
                    tvEmpty.visibility = View.VISIBLE
                    rvResults.visibility = View.GONE
                }
                Toast.makeText(
                    this@TvSearchActivity,
                    "搜索失败: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Passes only the id and name to the detail screen; the detail screen receives nothing else
     * from here.
     */
    private fun openDetail(vod: Vod) {
        val intent = Intent(this, TvDetailActivity::class.java).apply {
            putExtra("vod_id", vod.id)
            putExtra("vod_name", vod.name)
        }
        startActivity(intent)
    }

    /**
     * While the results grid is visible, Back returns to the history view and refocuses the field.
     * A second press, or Back while only the empty text is shown, closes the screen.
     */
    override fun onBackPressed() {
        if (rvResults.visibility == View.VISIBLE) {
            // 如果显示了搜索结果，返回显示历史
            rvResults.visibility = View.GONE
            tvEmpty.visibility = View.GONE
            layoutHistory.visibility = View.VISIBLE
            etSearch.requestFocus()
        } else {
            super.onBackPressed()
        }
    }

    // 关键词适配器
    inner class KeywordAdapter(
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<KeywordAdapter.ViewHolder>() {

        /**
         * The list is replaced whole on each submit, and notifyDataSetChanged rebinds every row.
         */
        private var items = listOf<String>()

        fun submitList(newItems: List<String>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tv_keyword, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvKeyword: TextView = itemView.findViewById(R.id.tv_keyword)

            init {
                itemView.setOnClickListener {
                    // The position is checked because a holder can report NO_POSITION while the
                    // list is being replaced; the click is ignored in that case.
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onClick(items[position])
                    }
                }

                // Highlights the focused keyword's text color and restores the normal color when
                // focus leaves.
                itemView.setOnFocusChangeListener { _, hasFocus ->
                    val color = if (hasFocus) {
                        R.color.tv_primary
                    } else {
                        R.color.tv_text_primary
                    }
                    tvKeyword.setTextColor(
                        this@TvSearchActivity.getColor(color)
                    )
                }
            }

            fun bind(keyword: String) {
                tvKeyword.text = keyword
            }
        }
    }
}
