/*
 * Shows a remote-driven browse screen where the user picks a top-level category, narrows video
 * results by class, area and year, chooses a sort order, and pages through results in a grid or
 * list. Startup reads the initial filters from the launching intent and builds views, adapters and
 * sort chips. It then fetches the category tree once, and falls back to a fixed category set if
 * that fails. Every chip click changes one selected* field and calls resetAndLoadContent, which
 * cancels the running job, clears pagination state and lists, and reloads page one through the
 * loader matching currentContentType. Scrolling near the end calls the matching loadMore variant,
 * which shares currentPage, hasMoreData, isLoading and loadJob with the first-page loaders. Focus
 * entering the results list hides the filter area, and focus leaving it or the back key shows the
 * area again.
 */
package com.evdanex.video.ui.tv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.data.model.Actor
import com.evdanex.video.data.model.Art
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.model.VodType
import com.evdanex.video.data.model.VodTypeClass
import com.evdanex.video.ui.tv.adapter.TvActorGridAdapter
import com.evdanex.video.ui.tv.adapter.TvArtListAdapter
import com.evdanex.video.ui.tv.adapter.TvVodGridAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 电视端高级筛选Activity - 遥控器优化
 */
class TvFilterActivity : FragmentActivity() {
    
    /**
     * initViews binds every view once; onCreate runs it before any other method touches these
     * fields.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvResultCount: TextView
    
    // 类型Chip容器
    private lateinit var chipGroupType: LinearLayout
    // 筛选区域Chip容器
    private lateinit var chipGroupClass: LinearLayout
    private lateinit var chipGroupArea: LinearLayout
    private lateinit var chipGroupYear: LinearLayout
    // 筛选区域父容器（用于显示/隐藏）
    private lateinit var layoutClassFilter: View
    /**
     * These rows are hidden by updateFilterVisibility for non-video content, and by each
     * setup*Chips method when its option list comes out empty.
     */
    private lateinit var layoutAreaFilter: View
    private lateinit var layoutYearFilter: View
    // 排序区域容器
    private lateinit var layoutSort: View
    // 筛选区域整体容器（焦点进入列表时隐藏）
    private lateinit var layoutFilterArea: View
    
    // 排序Chip
    private lateinit var chipSortRecommend: TextView
    private lateinit var chipSortLatest: TextView
    private lateinit var chipSortScore: TextView
    
    // 内容列表
    private lateinit var rvVodList: RecyclerView
    /**
     * progressBar is shown while any load is in flight; tvNoMore appears once the last page has
     * arrived and is hidden again when a first-page load starts.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var tvNoMore: TextView
    
    // 适配器 - 支持多种内容类型
    private lateinit var vodAdapter: TvVodGridAdapter
    /**
     * All three adapters live for the whole activity and each keeps its own data;
     * updateRecyclerViewLayout only swaps which one the list shows.
     */
    private lateinit var artAdapter: TvArtListAdapter
    private lateinit var actorAdapter: TvActorGridAdapter
    
    // 当前选中的值
    private var selectedTypeId: Int = 0
    /**
     * An empty string means no filter on that dimension. The loaders then pass null instead of the
     * value, and the matching chip row marks its first "全部" chip as selected.
     */
    private var selectedClass: String = ""
    private var selectedArea: String = ""
    private var selectedYear: String = ""
    /**
     * initSortChips maps chip index 0, 1 and 2 to these three values, and the video loaders pass
     * the value unchanged as the order parameter.
     */
    private var selectedSort: String = "hits"  // hits-热度推荐，time-最新上映，level-评分最高
    
    // 内容类型：VOD-影片，ART-资讯，ACTOR-演员
    private enum class ContentType {
        VOD, ART, ACTOR
    }
    /**
     * updateContentType derives this from selectedTypeId, and loadContent and loadMoreContent read
     * it to pick the loader and the list.
     */
    private var currentContentType: ContentType = ContentType.VOD
    
    // 数据列表
    private var allTypes: List<VodTypeClass> = emptyList()
    /**
     * allTypes is the full class list from the server, child categories included. parentTypes
     * keeps only entries whose typePid is 0 and feeds the type chip row.
     */
    private var parentTypes: List<VodType> = emptyList()
    /**
     * Maps a filter dimension to a comma-separated option string; the chip builders read it under
     * the keys class, area and year.
     */
    private var currentTypeExtend: Map<String, String>? = null
    /**
     * Results build up across pages here. Each loader appends to one of these lists and hands its
     * adapter a snapshot copy, so later appends do not change a list the adapter already holds.
     */
    private val vodList = mutableListOf<Vod>()
    private val artList = mutableListOf<Art>()
    private val actorList = mutableListOf<Actor>()
    
    // 分页
    private var currentPage = 1
    /**
     * totalCount is updated only by first-page responses and only feeds the result count label.
     */
    private var totalCount = 0
    /**
     * hasMoreData turns false once currentPage reaches the server's pageCount. After that,
     * checkLoadMore and the loadMore functions send no further requests until a reset.
     */
    private var hasMoreData = true
    /**
     * This flag guards both first-page and next-page loads. A reset cancels the running request
     * and clears it before loading again.
     */
    private var isLoading = false
    /**
     * Holds the most recently launched load so resetAndLoadContent can cancel it.
     */
    private var loadJob: Job? = null
    
    // 筛选区域是否隐藏
    private var isFilterAreaHidden = false
    
    /**
     * The intent extras seed the filters before any chip or request exists, so the first chip
     * build and the first request both use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_filter)
        
        // Missing extras fall back to 0 and empty strings, which mean all types and no filter.
        selectedTypeId = intent.getIntExtra("type_id", 0)
        selectedClass = intent.getStringExtra("class") ?: ""
        selectedArea = intent.getStringExtra("area") ?: ""
        selectedYear = intent.getStringExtra("year") ?: ""
        
        // Order matters here. initSortChips reads views bound by initViews, and loadFilterData
        // reaches updateRecyclerViewLayout, which installs the adapters that initAdapters creates.
        initViews()
        initAdapters()
        initSortChips()
        setupBackButton()
        loadFilterData()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvTitle = findViewById(R.id.tv_title)
        tvResultCount = findViewById(R.id.tv_result_count)
        
        // Chip容器
        chipGroupType = findViewById(R.id.chip_group_type)
        chipGroupClass = findViewById(R.id.chip_group_class)
        chipGroupArea = findViewById(R.id.chip_group_area)
        chipGroupYear = findViewById(R.id.chip_group_year)
        
        // 筛选区域父容器
        layoutClassFilter = findViewById(R.id.layout_class_filter)
        layoutAreaFilter = findViewById(R.id.layout_area_filter)
        layoutYearFilter = findViewById(R.id.layout_year_filter)
        layoutSort = findViewById(R.id.layout_sort)
        layoutFilterArea = findViewById(R.id.layout_filter_area)
        
        // 排序Chip
        chipSortRecommend = findViewById(R.id.chip_sort_recommend)
        chipSortLatest = findViewById(R.id.chip_sort_latest)
        chipSortScore = findViewById(R.id.chip_sort_score)
        
        // 内容列表
        rvVodList = findViewById(R.id.rv_vod_list)
        progressBar = findViewById(R.id.progress_bar)
        tvNoMore = findViewById(R.id.tv_no_more)
    }
    
    /**
     * A click finishes the screen. On focus the button scales to 110% over 150 ms and returns to
     * normal size on blur, as a visible cue for remote navigation.
     */
    private fun setupBackButton() {
        btnBack.setOnClickListener {
            finish()
        }
        
        btnBack.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnBack.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setDuration(150)
                    .start()
            } else {
                btnBack.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(150)
                    .start()
            }
        }
    }
    
    /**
     * Each click handler opens a detail screen and passes the item's id under its own extra key:
     * vod_id, art_id or actor_id. The second argument of TvVodGridAdapter is passed as null.
     */
    private fun initAdapters() {
        // 初始化VOD适配器（网格布局）
        vodAdapter = TvVodGridAdapter(
            onItemClick = { vod ->
                val intent = Intent(this, TvDetailActivity::class.java)
                intent.putExtra("vod_id", vod.id)
                startActivity(intent)
            },
            null
        )
        
        // 初始化资讯适配器（列表布局）
        artAdapter = TvArtListAdapter { art ->
            val intent = Intent(this, TvNewsDetailActivity::class.java)
            intent.putExtra("art_id", art.id)
            startActivity(intent)
        }
        
        // 初始化演员适配器（网格布局）
        actorAdapter = TvActorGridAdapter { actor ->
            val intent = Intent(this, TvActorDetailActivity::class.java)
            intent.putExtra("actor_id", actor.id)
            startActivity(intent)
        }
    }
    
    /**
     * A chip's position in this list fixes its sort value, so reordering the list changes the
     * mapping. Picking a sort restarts pagination from page one.
     */
    private fun initSortChips() {
        // 排序Chip点击事件
        listOf(chipSortRecommend, chipSortLatest, chipSortScore).forEachIndexed { index, chip ->
            chip.setOnClickListener {
                selectedSort = when (index) {
                    0 -> "hits"      // 热度推荐
                    1 -> "time"      // 最新上映
                    2 -> "level"     // 评分最高
                    else -> "hits"
                }
                updateSortChipSelection(chip)
                resetAndLoadContent()
            }
            
            // 焦点状态
            chip.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Focused chips take the accent colour. On blur the colour falls back to the
                    // selected or unselected colour according to isSelected.
                    chip.setTextColor(getColor(R.color.tv_primary))
                } else if (!chip.isSelected) {
                    chip.setTextColor(getColor(R.color.tv_text_secondary))
                } else {
                    chip.setTextColor(getColor(R.color.tv_text_primary))
                }
            }
        }
        
        // 默认选中热度推荐
        updateSortChipSelection(chipSortRecommend)
    }
    
    /**
     * Exactly one sort chip ends up selected, using the same colour pair as createFilterChip.
     */
    private fun updateSortChipSelection(selectedChip: TextView) {
        listOf(chipSortRecommend, chipSortLatest, chipSortScore).forEach { chip ->
            chip.isSelected = chip == selectedChip
            if (chip.isSelected) {
                chip.setTextColor(getColor(R.color.tv_text_primary))
            } else {
                chip.setTextColor(getColor(R.color.tv_text_secondary))
            }
        }
    }
    
    /**
     * The scroll listener calls this on every scroll step. The isLoading and hasMoreData checks
     * stop repeat requests while one is pending and after the last page.
     */
    private fun checkLoadMore() {
        if (isLoading || !hasMoreData) return
        
        // The layout manager is null until updateRecyclerViewLayout has run, and null falls into
        // the else branch and returns. GridLayoutManager extends LinearLayoutManager, so the
        // second branch covers the news list.
        val layoutManager = rvVodList.layoutManager
        val lastVisibleItem = when (layoutManager) {
            is GridLayoutManager -> layoutManager.findLastVisibleItemPosition()
            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            else -> return
        }
        // Example: with 25 items loaded, positions run from 0 to 24, so any last visible position
        // of 20 or more requests the next page. In the five-column grid that happens once the last
        // row shows.
        val totalItemCount = layoutManager.itemCount
        
        // 当滚动到倒数第5个item时加载更多
        if (lastVisibleItem >= totalItemCount - 5) {
            loadMoreContent()
        }
    }
    
    /**
     * The request asks for one item with ac list only to read classList, the category tree, from
     * the response.
     */
    private fun loadFilterData() {
        lifecycleScope.launch {
            try {
                val response = App.getInstance().apiService.getVodListNew(
                    ac = "list",
                    limit = 1
                )
                
                if (response.code == 1) {
                    allTypes = response.classList
                    parentTypes = response.classList
                        .filter { it.typePid == 0 }
                        .map { VodType(it.typeId, it.typeName, it.typePid) }
                    
                    // 验证并修正 typeId
                    if (selectedTypeId > 0) {
                        // A child category is replaced by its parent. For example, a requested id
                        // whose entry has typePid 1 selects the top-level chip with id 1, while
                        // top-level ids and ids not in the list stay as given.
                        val currentType = response.classList.find { it.typeId == selectedTypeId }
                        if (currentType != null && currentType.typePid > 0) {
                            // 如果是二级分类，使用其父分类
                            selectedTypeId = currentType.typePid
                        }
                    }
                    
                    // updateFilterOptions sets currentContentType and installs the layout manager
                    // and adapter, and the loadContent call below depends on both.
                    setupTypeChips()
                    updateFilterOptions()
                } else {
                    // The fallback calls loadContent itself. The loadContent call below then
                    // returns at once through the isLoading guard, because the first load has
                    // already set the flag.
                    loadDefaultFilterData()
                }
                
                // 加载内容（自动识别类型）
                loadContent()
                
            } catch (e: Exception) {
                // Any exception here shows a toast and falls back to the built-in category list,
                // which starts the content load itself.
                Toast.makeText(this@TvFilterActivity, "加载筛选数据失败: ${e.message}", Toast.LENGTH_SHORT).show()
                loadDefaultFilterData()
            }
        }
    }
    
    /**
     * allTypes is still empty on this path, so updateFilterOptions finds no extend map and the
     * class, area and year rows are hidden. Ids 8 and 9 match the ids updateContentType treats as
     * news and actors.
     */
    private fun loadDefaultFilterData() {
        parentTypes = listOf(
            VodType(1, "电影", 0),
            VodType(2, "剧集", 0),
            VodType(3, "综艺", 0),
            VodType(4, "动漫", 0),
            VodType(8, "资讯", 0),
            VodType(9, "演员", 0)
        )
        setupTypeChips()
        updateFilterOptions()
        loadContent()
    }
    
    /**
     * This runs inside updateFilterOptions on every type change, so the list's layout, adapter and
     * scroll listener are rebuilt before the reset loads data.
     */
    private fun updateContentType() {
        // 根据当前选中的类型更新内容类型
        currentContentType = when (selectedTypeId) {
            // Only ids 8 and 9 are special. Every other id, including 0 for all types, loads
            // videos.
            8 -> ContentType.ART  // 资讯
            9 -> ContentType.ACTOR  // 演员
            else -> ContentType.VOD  // 影片
        }
        
        // 资讯和演员类型隐藏筛选和排序选项
        updateFilterVisibility()
        
        // 更新RecyclerView布局和适配器
        updateRecyclerViewLayout()
    }
    
    /**
     * The setup*Chips calls that follow in updateFilterOptions set the class, area and year rows
     * again from the options they find.
     */
    private fun updateFilterVisibility() {
        val showFilters = (currentContentType == ContentType.VOD)
        layoutClassFilter.visibility = if (showFilters) View.VISIBLE else View.GONE
        layoutAreaFilter.visibility = if (showFilters) View.VISIBLE else View.GONE
        layoutYearFilter.visibility = if (showFilters) View.VISIBLE else View.GONE
        layoutSort.visibility = if (showFilters) View.VISIBLE else View.GONE
    }
    
    /**
     * Videos and actors use a five-column grid and news uses a single-column list.
     */
    private fun updateRecyclerViewLayout() {
        when (currentContentType) {
            ContentType.VOD -> {
                rvVodList.layoutManager = GridLayoutManager(this, 5)
                rvVodList.adapter = vodAdapter
            }
            ContentType.ART -> {
                rvVodList.layoutManager = LinearLayoutManager(this)
                rvVodList.adapter = artAdapter
            }
            ContentType.ACTOR -> {
                rvVodList.layoutManager = GridLayoutManager(this, 5)
                rvVodList.adapter = actorAdapter
            }
        }
        // 重新添加滚动监听器
        rvVodList.clearOnScrollListeners()
        // The existing scroll listeners are cleared just above, so only one listener calls
        // checkLoadMore after repeated type switches.
        rvVodList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                checkLoadMore()
            }
        })
        
        // 重新设置焦点监听器
        setupFilterAreaFocusListener()
    }
    
    /**
     * 设置筛选区域焦点变化监听器
     * 当焦点移入内容列表时自动隐藏筛选区域，移出列表时恢复显示
     */
    private fun setupFilterAreaFocusListener() {
        // isDescendantOfRecyclerView starts from the parent, so it returns false for the list
        // itself; this listener handles focus landing on the RecyclerView directly.
        rvVodList.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !isFilterAreaHidden) {
                hideFilterArea()
            }
        }
        
        // 使用 ViewTreeObserver 来全局监听焦点变化，检测焦点是否移入其子元素
        rvVodList.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (newFocus != null && isDescendantOfRecyclerView(newFocus)) {
                // 新焦点在 rvVodList 内部
                if (!isFilterAreaHidden) {
                    // The flag check keeps focus moves between items from hiding the area again.
                    hideFilterArea()
                }
            } else if (oldFocus != null && isDescendantOfRecyclerView(oldFocus) && isFilterAreaHidden &&
                !isDescendantOfRecyclerView(newFocus)
            ) {
                // 焦点从 RecyclerView 移出，恢复显示筛选区域
                showFilterArea()
            }
        }
    }
    
    /**
     * 检查指定视图是否是 RecyclerView 的子元素
     */
    private fun isDescendantOfRecyclerView(view: View?): Boolean {
        // A null view returns false, and the global listener relies on that: a null new focus
        // counts as outside the list, so clearing focus from an item restores the filters.
        if (view == null) return false
        // The loop walks ViewParent links up to the root, whose parent is null. A match at any
        // depth counts, so views nested inside an item view count as inside the list.
        var parent = view.parent
        while (parent != null) {
            if (parent == rvVodList) {
                return true
            }
            parent = parent.parent
        }
        return false
    }
    
    /**
     * 隐藏筛选区域（分类、排序）
     */
    private fun hideFilterArea() {
        // The flag stops repeat hides and shows, and onBackPressed reads it to decide whether a
        // back press restores the filters or closes the screen.
        isFilterAreaHidden = true
        layoutFilterArea.visibility = View.GONE
        layoutSort.visibility = View.GONE
    }
    
    /**
     * 显示筛选区域
     */
    private fun showFilterArea() {
        // The sort row is shown here together with the filter area, whatever the content type.
        isFilterAreaHidden = false
        layoutFilterArea.visibility = View.VISIBLE
        layoutSort.visibility = View.VISIBLE
    }
    
    /**
     * Example: with selectedTypeId 0, no entry has typeId 0, so the fallback takes the first entry
     * whose typePid is 0, which is the first top-level type's extend map. A parent type whose
     * extend is null uses its first child's map.
     */
    private fun updateFilterOptions() {
        // 查找当前选中的影视类型
        val currentType = allTypes.find { it.typeId == selectedTypeId }
        
        // 当前类型没有扩展字段时，使用第一个子分类的扩展字段
        val extendToUse = currentType?.typeExtend ?: allTypes.find { it.typePid == selectedTypeId }?.typeExtend
        
        currentTypeExtend = extendToUse
        
        // 根据类型更新内容类型和可见性
        updateContentType()
        
        // 更新各个筛选Chip
        setupClassChips()
        // Each builder clears and rebuilds its row from currentTypeExtend, so these calls must
        // follow the assignment above.
        setupAreaChips()
        setupYearChips()
    }
    
    /**
     * 将扩展字段字符串解析为选项列表，并添加"全部"选项
     */
    private fun parseExtendList(extendValue: String?): List<String> {
        // 扩展字段为空时没有任何选项
        if (extendValue.isNullOrEmpty()) {
            return emptyList()
        }
        
        // Example: "a, ,b" gives ["全部", "a", "b"] and "," gives just ["全部"]. Null or an empty
        // string gives an empty list, which callers read as a signal to hide the row.
        val items = extendValue.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        
        // 如果没有解析出有效选项，仍然显示"全部"
        if (items.isEmpty()) {
            return listOf("全部")
        }
        
        // Putting "全部" first keeps it at index 0. The chip builders select that index by default
        // and map its value back to an empty filter.
        return listOf("全部") + items
    }
    
    /**
     * The "全部" chip carries id 0, and the loaders pass 0 as a null typeId, so the request is not
     * filtered by type.
     */
    private fun setupTypeChips() {
        chipGroupType.removeAllViews()
        
        // 添加"全部"选项
        val allChip = createFilterChip("全部", 0, selectedTypeId == 0) { typeId ->
            // 如果切换了类型，需要重新加载筛选选项
            val typeChanged = (selectedTypeId != typeId)
            // Filters are cleared only on a real change, because old class, area and year values
            // may be missing from the new type's options. Clicking the current type just reloads
            // page one.
            selectedTypeId = typeId
            if (typeChanged) {
                // 清空已选的筛选条件
                selectedClass = ""
                selectedArea = ""
                selectedYear = ""
                // 重新加载对应类型的筛选选项
                updateFilterOptions()
            }
            // By this point any type change has already switched the content type, layout manager
            // and adapter, so the reset runs the right loader.
            resetAndLoadContent()
        }
        chipGroupType.addView(allChip)
        
        // 添加各个类型选项
        for (type in parentTypes) {
            // This uses the same handler as the "全部" chip, keyed by each parent type's id.
            val chip = createFilterChip(type.name, type.id, type.id == selectedTypeId) { typeId ->
                // 如果切换了类型，需要重新加载筛选选项
                val typeChanged = (selectedTypeId != typeId)
                selectedTypeId = typeId
                if (typeChanged) {
                    // 清空已选的筛选条件
                    selectedClass = ""
                    selectedArea = ""
                    selectedYear = ""
                    // 重新加载对应类型的筛选选项
                    updateFilterOptions()
                }
                resetAndLoadContent()
            }
            chipGroupType.addView(chip)
        }
    }
    
    /**
     * A non-empty selectedClass that is not among the options leaves no chip selected, while the
     * request still filters by it.
     */
    private fun setupClassChips() {
        chipGroupClass.removeAllViews()
        
        val items = parseExtendList(currentTypeExtend?.get("class"))
        
        // 如果没有任何选项（连"全部"都没有），隐藏容器
        if (items.isEmpty()) {
            layoutClassFilter.visibility = View.GONE
            return
        }
        
        // 显示容器
        layoutClassFilter.visibility = View.VISIBLE
        
        items.forEachIndexed { index, value ->
            val isSelected = if (selectedClass.isEmpty()) {
                index == 0  // 默认选中第一个（"全部"）
            } else {
                value == selectedClass
            }
            
            // The option text also serves as the tag. Choosing "全部" stores an empty string, so the
            // request leaves out the class parameter.
            val chip = createFilterChip(value, value, isSelected) { v ->
                selectedClass = if (v == "全部") "" else v
                resetAndLoadContent()
            }
            chipGroupClass.addView(chip)
        }
    }
    
    /**
     * This follows the setupClassChips pattern, reading the area key and writing selectedArea.
     */
    private fun setupAreaChips() {
        chipGroupArea.removeAllViews()
        
        val items = parseExtendList(currentTypeExtend?.get("area"))
        
        // 如果没有任何选项（连"全部"都没有），隐藏容器
        if (items.isEmpty()) {
            layoutAreaFilter.visibility = View.GONE
            return
        }
        
        // 显示容器
        layoutAreaFilter.visibility = View.VISIBLE
        
        items.forEachIndexed { index, value ->
            val isSelected = if (selectedArea.isEmpty()) {
                index == 0
            } else {
                value == selectedArea
            }
            
            val chip = createFilterChip(value, value, isSelected) { v ->
                selectedArea = if (v == "全部") "" else v
                resetAndLoadContent()
            }
            chipGroupArea.addView(chip)
        }
    }
    
    /**
     * This follows the setupClassChips pattern, reading the year key and writing selectedYear.
     */
    private fun setupYearChips() {
        chipGroupYear.removeAllViews()
        
        val items = parseExtendList(currentTypeExtend?.get("year"))
        
        // 如果没有任何选项（连"全部"都没有），隐藏容器
        if (items.isEmpty()) {
            layoutYearFilter.visibility = View.GONE
            return
        }
        
        // 显示容器
        layoutYearFilter.visibility = View.VISIBLE
        
        items.forEachIndexed { index, value ->
            val isSelected = if (selectedYear.isEmpty()) {
                index == 0
            } else {
                value == selectedYear
            }
            
            val chip = createFilterChip(value, value, isSelected) { v ->
                selectedYear = if (v == "全部") "" else v
                resetAndLoadContent()
            }
            chipGroupYear.addView(chip)
        }
    }
    
    /**
     * The tag holds the value passed back to onClick: type chips use Int ids and filter chips use
     * their own text. A click only updates siblings in the same LinearLayout, so each row keeps
     * its own single selection.
     */
    private fun <T> createFilterChip(
        text: String, 
        tag: T, 
        isSelected: Boolean, 
        onClick: (T) -> Unit
    ): TextView {
        // Inflating with a null parent means the layout's root params are not kept, so params are
        // set explicitly below.
        val chip = LayoutInflater.from(this).inflate(
            R.layout.item_tv_category_chip,
            null,
            false
        ) as TextView
        
        // 设置布局参数（包含间距）- 电视端间距
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // Example: at density 2.0 each horizontal margin is 8 px. The vertical margins are 0
            // at any density.
            marginStart = (4f * resources.displayMetrics.density).toInt()
            marginEnd = (4f * resources.displayMetrics.density).toInt()
            topMargin = (0f * resources.displayMetrics.density).toInt()
            bottomMargin = (0f * resources.displayMetrics.density).toInt()
        }
        chip.layoutParams = layoutParams
        
        chip.text = text
        chip.tag = tag
        chip.isSelected = isSelected
        
        if (isSelected) {
            chip.setTextColor(getColor(R.color.tv_text_primary))
        } else {
            chip.setTextColor(getColor(R.color.tv_text_secondary))
        }
        
        chip.setOnClickListener {
            // 取消其他chip的选中状态
            (chip.parent as? LinearLayout)?.let { parent ->
                for (i in 0 until parent.childCount) {
                    (parent.getChildAt(i) as? TextView)?.let { otherChip ->
                        otherChip.isSelected = otherChip == chip
                        if (otherChip.isSelected) {
                            otherChip.setTextColor(getColor(R.color.tv_text_primary))
                        } else {
                            otherChip.setTextColor(getColor(R.color.tv_text_secondary))
                        }
                    }
                }
            }
            // The cast back to T holds because tag was set from the same T-typed argument above.
            onClick(chip.tag as T)
        }
        
        // 焦点变化处理（遥控器）
        chip.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                chip.setTextColor(getColor(R.color.tv_primary))
            } else {
                if (chip.isSelected) {
                    chip.setTextColor(getColor(R.color.tv_text_primary))
                } else {
                    chip.setTextColor(getColor(R.color.tv_text_secondary))
                }
            }
        }
        
        return chip
    }
    
    /**
     * Clearing isLoading right after the cancel lets loadContent start at once. The cancelled job
     * skips its finally cleanup because isActive is false, so it cannot clear the new load's flag
     * or hide its progress bar. All three lists and adapters are emptied because the content type
     * may have just changed.
     */
    private fun resetAndLoadContent() {
        loadJob?.cancel()
        isLoading = false
        currentPage = 1
        hasMoreData = true
        vodList.clear()
        artList.clear()
        actorList.clear()
        
        // 清空所有适配器
        vodAdapter.submitList(emptyList())
        artAdapter.submitList(emptyList())
        actorAdapter.submitList(emptyList())
        
        loadContent()
    }
    
    /**
     * Only the page-one loaders clear tvNoMore and update the result count.
     */
    private fun loadContent() {
        when (currentContentType) {
            ContentType.VOD -> loadVodList()
            ContentType.ART -> loadArtList()
            ContentType.ACTOR -> loadActorList()
        }
    }
    
    /**
     * checkLoadMore is the only caller, and each variant checks isLoading and hasMoreData again
     * itself.
     */
    private fun loadMoreContent() {
        when (currentContentType) {
            ContentType.VOD -> loadMoreVodList()
            ContentType.ART -> loadMoreArtList()
            ContentType.ACTOR -> loadMoreActorList()
        }
    }
    
    /**
     * This loads currentPage, which is 1 after a reset, and appends to vodList instead of
     * replacing it, so callers must clear the list first.
     */
    private fun loadVodList() {
        if (isLoading) return
        isLoading = true
        progressBar.visibility = View.VISIBLE
        tvNoMore.visibility = View.GONE
        
        loadJob = lifecycleScope.launch {
            try {
                // Type 0 means all types and is passed as null.
                val typeIdParam = if (selectedTypeId > 0) selectedTypeId else null
                
                // A page of 25 items fills five rows of the five-column grid. The sort direction
                // is always descending.
                val response = App.getInstance().apiService.getVodListNew(
                    ac = "videolist",
                    limit = 25,
                    typeId = typeIdParam,
                    page = currentPage,
                    className = selectedClass.takeIf { it.isNotEmpty() },
                    area = selectedArea.takeIf { it.isNotEmpty() },
                    year = selectedYear.takeIf { it.isNotEmpty() },
                    order = selectedSort,
                    by = "desc"  // 电视端固定降序
                )
                
                // Code 1 is the only value treated as success; any other code shows a toast and
                // keeps the current list.
                if (response.code == 1) {
                    totalCount = response.total
                    tvResultCount.text = "共 $totalCount 个影片"
                    
                    // 转换数据
                    val newItems = response.list.map { it.toVod() }
                    vodList.addAll(newItems)
                    vodAdapter.submitList(vodList.toList())
                    
                    // 判断是否还有更多数据
                    hasMoreData = currentPage < response.pageCount
                    // Example: page 2 with a pageCount of 3 keeps paging on. Page 3 with a
                    // pageCount of 3 turns it off and shows the end label.
                    if (!hasMoreData) {
                        tvNoMore.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@TvFilterActivity, "加载影片失败", Toast.LENGTH_SHORT).show()
                }
                
            } catch (e: Exception) {
                // Cancellation is rethrown so a reset does not show a network error toast and the
                // coroutine ends as cancelled.
                if (e is CancellationException) throw e
                Toast.makeText(this@TvFilterActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Both lines are skipped for a cancelled job, because the reset that cancelled it
                // already owns isLoading and the progress bar.
                if (isActive) isLoading = false
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }
    
    /**
     * The focused item's adapter position is saved before the request, so focus can return to it
     * after the adapter receives the longer list.
     */
    private fun loadMoreVodList() {
        if (isLoading || !hasMoreData) return
        
        // 保存当前焦点位置
        val currentFocus = rvVodList.findFocus()
        val focusedPosition = if (currentFocus != null) {
            rvVodList.getChildAdapterPosition(currentFocus)
        } else {
            -1
        }
        
        isLoading = true
        progressBar.visibility = View.VISIBLE
        // The page number goes up before the launch so the request reads the new number. On an
        // exception it goes back down, so the next scroll asks for the same page again.
        currentPage++
        
        loadJob = lifecycleScope.launch {
            try {
                val typeIdParam = if (selectedTypeId > 0) selectedTypeId else null
                
                val response = App.getInstance().apiService.getVodListNew(
                    ac = "videolist",
                    limit = 25,
                    typeId = typeIdParam,
                    page = currentPage,
                    className = selectedClass.takeIf { it.isNotEmpty() },
                    area = selectedArea.takeIf { it.isNotEmpty() },
                    year = selectedYear.takeIf { it.isNotEmpty() },
                    order = selectedSort,
                    by = "desc"
                )
                
                if (response.code == 1) {
                    val newItems = response.list.map { it.toVod() }
                    vodList.addAll(newItems)
                    vodAdapter.submitList(vodList.toList())
                    
                    // 恢复焦点位置
                    rvVodList.post {
                        // Posted so it runs after the list has laid out the new items. Only
                        // positions within vodList are used, and an item whose view holder is not
                        // bound is skipped.
                        if (focusedPosition >= 0 && focusedPosition < vodList.size) {
                            rvVodList.findViewHolderForAdapterPosition(focusedPosition)?.itemView?.requestFocus()
                        }
                    }
                    
                    // 判断是否还有更多数据
                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        tvNoMore.visibility = View.VISIBLE
                    }
                }
                
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                currentPage-- // 加载失败，恢复页码
            } finally {
                if (isActive) isLoading = false
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }
    
    /**
     * 加载资讯列表
     */
    private fun loadArtList() {
        // News pages hold 20 items and are filtered only by type id; the class, area, year and
        // sort choices are not sent.
        if (isLoading) return
        isLoading = true
        progressBar.visibility = View.VISIBLE
        tvNoMore.visibility = View.GONE
        
        loadJob = lifecycleScope.launch {
            try {
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val response = App.getInstance().apiService.getArtList(
                    ac = "list",
                    limit = 20,
                    page = currentPage,
                    typeId = typeId
                )
                
                if (response.code == 1) {
                    totalCount = response.total
                    tvResultCount.text = "共 $totalCount 篇资讯"
                    
                    artList.addAll(response.list)
                    artAdapter.submitList(artList.toList())
                    
                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        tvNoMore.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@TvFilterActivity, "加载资讯失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(this@TvFilterActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                if (isActive) isLoading = false
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }
    
    /**
     * This uses the same pattern as loadMoreVodList without restoring focus.
     */
    private fun loadMoreArtList() {
        if (isLoading || !hasMoreData) return
        isLoading = true
        progressBar.visibility = View.VISIBLE
        currentPage++
        
        loadJob = lifecycleScope.launch {
            try {
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val response = App.getInstance().apiService.getArtList(
                    ac = "list",
                    limit = 20,
                    page = currentPage,
                    typeId = typeId
                )
                
                if (response.code == 1) {
                    artList.addAll(response.list)
                    artAdapter.submitList(artList.toList())
                    
                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        tvNoMore.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                currentPage--
            } finally {
                if (isActive) isLoading = false
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }
    
    /**
     * 加载演员列表
     */
    private fun loadActorList() {
        // Actors are always sorted by hits, descending, whatever sort chip is selected; pages hold
        // 25 items.
        if (isLoading) return
        isLoading = true
        progressBar.visibility = View.VISIBLE
        tvNoMore.visibility = View.GONE
        
        loadJob = lifecycleScope.launch {
            try {
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val response = App.getInstance().apiService.getActorList(
                    ac = "list",
                    limit = 25,
                    page = currentPage,
                    typeId = typeId,
                    order = "hits",
                    by = "desc"
                )
                
                if (response.code == 1) {
                    totalCount = response.total
                    tvResultCount.text = "共 $totalCount 位演员"
                    
                    actorList.addAll(response.list)
                    actorAdapter.submitList(actorList.toList())
                    
                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        tvNoMore.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@TvFilterActivity, "加载演员失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(this@TvFilterActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                if (isActive) isLoading = false
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }
    
    /**
     * This uses the same pattern as loadMoreArtList, with the actor request parameters.
     */
    private fun loadMoreActorList() {
        if (isLoading || !hasMoreData) return
        isLoading = true
        progressBar.visibility = View.VISIBLE
        currentPage++
        
        loadJob = lifecycleScope.launch {
            try {
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val response = App.getInstance().apiService.getActorList(
                    ac = "list",
                    limit = 25,
                    page = currentPage,
                    typeId = typeId,
                    order = "hits",
                    by = "desc"
                )
                
                if (response.code == 1) {
                    actorList.addAll(response.list)
                    actorAdapter.submitList(actorList.toList())
                    
                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        tvNoMore.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                currentPage--
            } finally {
                if (isActive) isLoading = false
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }
    
    /**
     * While the filters are hidden, back restores them and moves focus to the back button, which
     * lies outside the list, instead of closing the screen; otherwise the screen finishes.
     */
    override fun onBackPressed() {
        // 如果筛选区域是隐藏的，显示筛选区域
        if (isFilterAreaHidden) {
            showFilterArea()
            // 将焦点移回到返回按钮
            btnBack.requestFocus()
        } else {
            // 否则关闭页面
            finish()
        }
    }
}
