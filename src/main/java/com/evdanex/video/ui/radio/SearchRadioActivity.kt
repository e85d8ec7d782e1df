/*
 * Searches radio stations by text and an optional genre tag, showing a suggestions pane (search
 * history and hot chips) when idle and a paged result list otherwise. Typed text is debounced for
 * 500 ms before performSearch runs, while submit, hot chips, history chips and filter chips search
 * at once. A reset search bumps searchGeneration and clears the paging state. Each launched
 * request compares its captured generation against the current one and drops any result that is no
 * longer current. Scrolling near the end calls loadMore, which fetches the next pageLimit rows at
 * currentOffset and appends them to currentResults.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdanex.video.R
import com.evdanex.video.utils.OrientationUtils
import com.google.android.material.chip.ChipGroup

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchRadioActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnClose: ImageButton
    private lateinit var searchView: SearchView
    private lateinit var chipGroupFilter: ChipGroup
    private lateinit var scrollSuggestions: ScrollView
    private lateinit var layoutHistory: LinearLayout
    private lateinit var chipGroupHistory: ChipGroup
    private lateinit var btnClearHistory: ImageButton
    private lateinit var chipGroupHot: ChipGroup
    private lateinit var layoutResults: FrameLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var layoutLoadMore: LinearLayout
    private lateinit var progressLoadMore: ProgressBar
    private lateinit var btnToggleView: ImageButton

    private lateinit var adapter: RadioAdapter
    private lateinit var searchHistoryManager: SearchHistoryManager
    private lateinit var favoritesManager: RadioFavoritesManager
    private lateinit var repository: RadioRepository
    private lateinit var playerManager: RadioPlayerManager

    /**
     * Pending debounced search started by typing; each text change cancels it, so only text left
     * unchanged for 500 ms is searched.
     */
    private var searchJob: Job? = null
    /**
     * Counter that lets responses which are no longer current be ignored; e.g. "jazz" is sent as
     * generation 3 and "rock" as generation 4, so when the jazz reply arrives, 3 != 4 and it is
     * dropped.
     */
    private var searchGeneration = 0
    /**
     * Page size, also used to infer whether more rows exist: a full page of 50 sets hasMore.
     */
    private val pageLimit = 50
    private var currentQuery = ""
    private var currentTag: String? = null
    /**
     * Count of rows already fetched for the current query, sent as the request offset; after two
     * full pages it is 100.
     */
    private var currentOffset = 0
    private var hasMore = false
    private val currentResults = mutableListOf<RadioStation>()
    /**
     * Blocks scroll-triggered paging while a request is in flight; only the current generation
     * clears it.
     */
    private var isLoading = false
    private var isGridView = false

    companion object {
        const val EXTRA_QUERY = "extra_query"
        /**
         * The query extra is added only when non-null, and onCreate ignores an empty one.
         */
        fun start(context: Context, query: String? = null) {
            val intent = Intent(context, SearchRadioActivity::class.java).apply {
                query?.let { putExtra(EXTRA_QUERY, it) }
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        setContentView(R.layout.activity_search_radio)
        RadioPlayerBarHelper.bind(this)

        searchHistoryManager = SearchHistoryManager(this)
        favoritesManager = RadioFavoritesManager(this)
        repository = RadioRepository(this)
        playerManager = RadioPlayerManager.getInstance(this)

        // initViews must run before the setup calls, because they read the lateinit views and
        // setupButtons uses the btnToggleView it creates.
        initViews()
        setupRecyclerView()
        setupSearchView()
        setupFilterChips()
        setupHotChips()
        setupButtons()
        loadHistory()

        val initialQuery = intent.getStringExtra(EXTRA_QUERY)
        if (!initialQuery.isNullOrEmpty()) {
            // Passing submit=true routes the query through onQueryTextSubmit, so the search starts
            // immediately.
            searchView.setQuery(initialQuery, true)
        }
    }

    /**
     * Only a grid layout needs its span count refreshed from the resource for the new
     * configuration; the safe cast leaves a linear layout untouched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = resources.getInteger(R.integer.grid_span_search)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnClose = findViewById(R.id.btn_close)
        searchView = findViewById(R.id.search_view)
        chipGroupFilter = findViewById(R.id.chip_group_filter)
        scrollSuggestions = findViewById(R.id.scroll_suggestions)
        layoutHistory = findViewById(R.id.layout_history)
        chipGroupHistory = findViewById(R.id.chip_group_history)
        btnClearHistory = findViewById(R.id.btn_clear_history)
        chipGroupHot = findViewById(R.id.chip_group_hot)
        layoutResults = findViewById(R.id.layout_results)
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        layoutEmpty = findViewById(R.id.layout_empty)
        layoutLoadMore = findViewById(R.id.layout_load_more)
        progressLoadMore = findViewById(R.id.progress_load_more)

        // 动态添加视图切换按钮
        val parent = btnBack.parent as FrameLayout
        // The button is added to btnBack's parent, which must be a FrameLayout, and sits 52dp in
        // from the end edge, vertically centred.
        btnToggleView = ImageButton(this).apply {
            id = R.id.btn_toggle_view
            layoutParams = FrameLayout.LayoutParams(dpToPx(48), dpToPx(48)).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                marginEnd = dpToPx(52)
            }
            setBackgroundResource(android.R.drawable.list_selector_background)
            contentDescription = "切换视图"
            setImageResource(R.drawable.ic_grid)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
            scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
        }
        parent.addView(btnToggleView)
    }

    private fun setupRecyclerView() {
        // A favourite toggle pushes the whole set of favourite station uuids back to the adapter
        // so its markers match the stored favourites.
        adapter = RadioAdapter(
            onItemClick = { station ->
                playerManager.play(station)
                RadioHistoryManager(this).addToHistory(station)
                Toast.makeText(this, "正在播放: ${station.name}", Toast.LENGTH_SHORT).show()
            },
            onFavoriteClick = { station ->
                if (favoritesManager.isFavorite(station.stationuuid)) {
                    favoritesManager.removeFavorite(station.stationuuid)
                    Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show()
                } else {
                    favoritesManager.addFavorite(station)
                    Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show()
                }
                adapter.updateFavorites(favoritesManager.getFavorites().map { it.stationuuid }.toSet())
            }
        )
        recyclerView.adapter = adapter
        setLayoutManager()

        // Paging triggers only on downward scrolls, when no load is running and more rows may
        // exist.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!isLoading && hasMore && dy > 0) {
                    when (val lm = recyclerView.layoutManager) {
                        is LinearLayoutManager -> {
                            val last = lm.findLastVisibleItemPosition()
                            // With 50 items, a last visible index of 45 satisfies 45 >= 50 - 5 and
                            // fetches the next page.
                            if (last >= adapter.itemCount - 5) loadMore()
                        }
                        is GridLayoutManager -> {
                            val last = lm.findLastVisibleItemPosition()
                            if (last >= adapter.itemCount - 5) loadMore()
                        }
                    }
                }
            }
        })
    }

    private fun setLayoutManager() {
        // A fresh layout manager is built on every call, and the grid span count comes from a
        // resource.
        recyclerView.layoutManager = if (isGridView) {
            GridLayoutManager(this, resources.getInteger(R.integer.grid_span_search))
        } else {
            LinearLayoutManager(this)
        }
    }

    /**
     * The close button is both set to GONE and given zero size. setupSearchView calls this again
     * on each text change, so any visibility the SearchView restores is undone.
     */
    private fun hideSearchCloseButton() {
        val closeBtn = searchView.findViewById<android.view.View>(androidx.appcompat.R.id.search_close_btn)
        closeBtn?.let {
            it.visibility = android.view.View.GONE
            val lp = it.layoutParams
            lp.width = 0
            lp.height = 0
            it.layoutParams = lp
        }
    }

    private fun setupSearchView() {
        hideSearchCloseButton()
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // The query is trimmed, and a blank submit is consumed without searching.
                val q = query?.trim() ?: ""
                if (q.isNotEmpty()) performSearch(q, reset = true)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                hideSearchCloseButton()
                // Cancelling first means typing "roc" then "rock" within 500 ms runs only the
                // "rock" search.
                searchJob?.cancel()
                val q = newText?.trim() ?: ""
                // Clearing the text returns straight to suggestions and cancels any pending
                // search.
                if (q.isEmpty()) {
                    showSuggestions()
                } else {
                    searchJob = lifecycleScope.launch {
                        delay(500)
                        performSearch(q, reset = true)
                    }
                }
                return true
            }
        })
    }

    private fun setupFilterChips() {
        // An empty selection is ignored, so the previous tag stays in force. Otherwise the first
        // checked id maps to a tag, and an unknown id gives null, meaning no tag filter.
        chipGroupFilter.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            currentTag = when (checkedIds.firstOrNull()) {
                R.id.chip_music -> "music"
                R.id.chip_news -> "news"
                R.id.chip_talk -> "talk"
                R.id.chip_sports -> "sports"
                else -> null
            }
            // The current text is re-searched even when empty, because a tag alone is enough for
            // performSearch to query.
            val q = searchView.query?.toString()?.trim() ?: ""
            performSearch(q, reset = true)
        }
    }

    private fun setupHotChips() {
        val hotChipNames = listOf(
            R.id.chip_hot_jazz to "爵士",
            R.id.chip_hot_rock to "摇滚",
            R.id.chip_hot_pop to "流行",
            R.id.chip_hot_classical to "古典",
            R.id.chip_hot_news to "新闻"
        )
        // Each hot chip fills the box with submit=true, so it searches through the submit
        // listener. A chip id missing from the layout is skipped by the safe call.
        hotChipNames.forEach { (chipId, query) ->
            findViewById<com.google.android.material.chip.Chip>(chipId)?.setOnClickListener {
                searchView.setQuery(query, true)
            }
        }
    }

    private fun setupButtons() {
        btnBack.setOnClickListener { finish() }
        btnClose.setOnClickListener {
            // The text is cleared without submitting, and the suggestions pane is shown
            // explicitly.
            searchView.setQuery("", false)
            showSuggestions()
        }
        btnClearHistory.setOnClickListener {
            // The history chips are rebuilt after clearing, which hides the history section once
            // it is empty.
            searchHistoryManager.clear()
            loadHistory()
        }
        btnToggleView.setOnClickListener { toggleViewMode() }
    }

    private fun toggleViewMode() {
        isGridView = !isGridView
        // The icon shows the mode the next tap will switch to. The adapter mode is set before the
        // new layout manager is attached.
        btnToggleView.setImageResource(if (isGridView) R.drawable.ic_list else R.drawable.ic_grid)
        adapter.setGridMode(isGridView)
        setLayoutManager()
    }

    private fun loadHistory() {
        // Chips are rebuilt from scratch on every call, so history edits made elsewhere appear
        // here.
        val history = searchHistoryManager.get()
        chipGroupHistory.removeAllViews()
        if (history.isEmpty()) {
            layoutHistory.visibility = android.view.View.GONE
        } else {
            layoutHistory.visibility = android.view.View.VISIBLE
            history.forEach { keyword ->
                val chip = com.google.android.material.chip.Chip(this).apply {
                    text = keyword
                    isCloseIconVisible = true
                    setOnClickListener { searchView.setQuery(keyword, true) }
                    // Removing one keyword calls this method again to rebuild the chips and to
                    // hide the section if nothing remains.
                    setOnCloseIconClickListener {
                        searchHistoryManager.remove(keyword)
                        loadHistory()
                    }
                }
                chipGroupHistory.addView(chip)
            }
        }
    }

    private fun showSuggestions() {
        // Hiding the load-more row keeps it from showing when results return later.
        scrollSuggestions.visibility = android.view.View.VISIBLE
        layoutResults.visibility = android.view.View.GONE
        layoutLoadMore.visibility = android.view.View.GONE
        loadHistory()
    }

    private fun showResults() {
        scrollSuggestions.visibility = android.view.View.GONE
        layoutResults.visibility = android.view.View.VISIBLE
    }

    /**
     * With reset, the paging state starts over for the new query. Without reset, the query
     * argument is ignored and currentQuery and currentOffset continue the previous search.
     */
    private fun performSearch(query: String, reset: Boolean) {
        if (reset) {
            searchGeneration++
            currentQuery = query
            currentOffset = 0
            currentResults.clear()
            hasMore = false
        }

        // With no text and no tag there is nothing to query, so the suggestions pane is shown
        // instead.
        if (currentQuery.isEmpty() && currentTag == null) {
            showSuggestions()
            return
        }

        showResults()
        isLoading = true

        // A first page shows the full-screen spinner, while paging shows only the small load-more
        // spinner.
        if (reset) {
            progressBar.visibility = android.view.View.VISIBLE
            layoutEmpty.visibility = android.view.View.GONE
        } else {
            progressLoadMore.visibility = android.view.View.VISIBLE
        }

        // 记录搜索历史
        searchHistoryManager.add(currentQuery)
        // History is re-rendered right away so the just-recorded query appears in the chips.
        loadHistory()

        // The generation is captured before the coroutine starts, so later checks can tell whether
        // a newer reset search has replaced this one.
        val generation = searchGeneration
        lifecycleScope.launch {
            try {
                // An empty query becomes a null name, so a tag-only search filters by tag alone.
                // Results are sorted by click count, descending.
                val name = currentQuery.ifEmpty { null }
                val tag = currentTag
                val params = RadioSearchParams(
                    name = name,
                    tag = tag,
                    order = "clickcount",
                    reverse = true,
                    offset = currentOffset,
                    limit = pageLimit,
                    hidebroken = true
                )
                val results = repository.searchStations(params)
                // A newer reset search has replaced this one, so its rows must not reach the list.
                if (generation != searchGeneration) return@launch
                // On a reset, the backing list and the adapter are both emptied before the first
                // page is added.
                if (reset) {
                    currentResults.clear()
                    adapter.submitList(null)
                }
                currentResults.addAll(results)
                // A copy is submitted so that later addAll calls on currentResults do not change
                // the list the adapter already holds.
                adapter.submitList(currentResults.toList())
                adapter.updateFavorites(favoritesManager.getFavorites().map { it.stationuuid }.toSet())
                // A full page implies more may follow. 50 rows gives hasMore and an offset of 50,
                // while 37 rows ends paging. An exactly full final page costs one extra request
                // that returns nothing.
                hasMore = results.size >= pageLimit
                currentOffset += results.size

                progressBar.visibility = android.view.View.GONE
                progressLoadMore.visibility = android.view.View.GONE

                if (currentResults.isEmpty()) {
                    recyclerView.visibility = android.view.View.GONE
                    layoutEmpty.visibility = android.view.View.VISIBLE
                    layoutLoadMore.visibility = android.view.View.GONE
                } else {
                    recyclerView.visibility = android.view.View.VISIBLE
                    layoutEmpty.visibility = android.view.View.GONE
                    layoutLoadMore.visibility = if (hasMore) android.view.View.VISIBLE else android.view.View.GONE
                }
            } catch (e: Exception) {
                if (generation != searchGeneration) return@launch
                progressBar.visibility = android.view.View.GONE
                progressLoadMore.visibility = android.view.View.GONE
                Toast.makeText(this@SearchRadioActivity, "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
                if (currentResults.isEmpty()) {
                    recyclerView.visibility = android.view.View.GONE
                    layoutEmpty.visibility = android.view.View.VISIBLE
                    layoutLoadMore.visibility = android.view.View.GONE
                }
            } finally {
                // A request that is no longer current must not clear isLoading while the newer
                // request is still running.
                if (generation == searchGeneration) isLoading = false
            }
        }
    }

    private fun loadMore() {
        // This repeats the scroll listener's guard, so any caller is held to the same rule.
        if (!isLoading && hasMore) {
            performSearch(currentQuery, reset = false)
        }
    }

    /**
     * The result is truncated toward zero; e.g. 48dp at density 2.75 gives 132px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
