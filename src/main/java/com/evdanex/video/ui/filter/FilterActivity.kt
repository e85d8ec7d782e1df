/*
 * Lets the user narrow a paged list of videos, articles or actors by type, class, area, year and
 * sort order, and opens a detail screen when an item is tapped. On creation it reads preset
 * selections from the intent, fetches the type catalogue with its per-type option lists, builds
 * chip groups from it, and loads the first page. Every chip change goes through
 * resetAndLoadContent, which cancels the running request, clears paging state and lists, and
 * reloads page 1. Scrolling near the end fetches the next page. selectedTypeId picks which
 * adapter, layout and endpoint are active, and all three share isLoading, currentPage, hasMoreData
 * and loadJob, so only one load runs at a time.
 */
package com.evdanex.video.ui.filter

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.adapter.ActorGridAdapter
import com.evdanex.video.adapter.ArtListAdapter
import com.evdanex.video.adapter.VodGridAdapter
import com.evdanex.video.data.model.Actor
import com.evdanex.video.data.model.Art
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.model.VodType
import com.evdanex.video.data.model.VodTypeClass
import com.evdanex.video.databinding.ActivityFilterBinding
import com.evdanex.video.ui.actor.ActorDetailActivity
import com.evdanex.video.ui.news.NewsDetailActivity
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.utils.OrientationUtils
import com.google.android.material.chip.Chip
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * All work runs on the main thread, because lifecycleScope coroutines resume there. That is why
 * the fields are read and written without locks.
 */
class FilterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFilterBinding
    private lateinit var vodAdapter: VodGridAdapter
    private lateinit var artAdapter: ArtListAdapter
    private lateinit var actorAdapter: ActorGridAdapter

    // Current selections
    private var selectedTypeId = 0
    /**
     * For class, area and year an empty string means no filter. The chip listeners map the "全部"
     * chip back to empty, and the loaders turn empty into a null argument. selectedTypeId uses 0
     * for the same purpose.
     */
    private var selectedClass = ""
    private var selectedArea = ""
    private var selectedYear = ""
    /**
     * Holds one of "hits", "time" or "level". It is set by the sort chips and sent as the order
     * argument for video lists only, since actor lists always use "hits".
     */
    private var selectedSort = "hits"
    
    // Filter options from API
    private var allTypes: List<VodTypeClass> = emptyList()
    /**
     * Holds the top-level types (typePid 0) shown as type chips. It is filled from allTypes, or
     * from a fixed four-entry list when the API fails.
     */
    private var parentTypes: List<VodType> = emptyList()
    /**
     * Holds the option lists for the selected type, keyed "class", "area" and "year". Each value
     * is a comma-separated string split by parseExtendList. When this is null, those chip groups
     * stay empty.
     */
    private var currentTypeExtend: Map<String, String>? = null

    // Data lists
    private var vodList = mutableListOf<Vod>()
    /**
     * Each list keeps every page loaded since the last reset. Only the list for currentContentType
     * grows, and resetAndLoadContent clears all three.
     */
    private var artList = mutableListOf<Art>()
    private var actorList = mutableListOf<Actor>()
    
    /**
     * The last requested page, counting from 1. Load-more increments it before the request and
     * decrements it if the request throws, so the next scroll asks for the same page again.
     */
    private var currentPage = 1
    /**
     * Guards against overlapping loads. It is set before launching and cleared in finally only
     * when the job was not cancelled. resetAndLoadContent clears it itself, and a cancelled job
     * must not clear the flag that now belongs to the newer load.
     */
    private var isLoading = false
    /**
     * The last launched load. Cancelling it on reset keeps results for the old filters from being
     * appended to the new list.
     */
    private var loadJob: Job? = null
    /**
     * Recomputed as currentPage < pageCount after each successful page. When false, checkLoadMore
     * and every load-more method return early.
     */
    private var hasMoreData = true
    /**
     * Updated only by first-page loads, from response.total.
     */
    private var totalCount = 0

    // Current content type
    private var currentContentType = ContentType.VOD

    // 筛选面板展开/收起状态
    private var isFilterExpanded = true

    /**
     * Chooses the adapter, layout manager and endpoint. The value is derived from selectedTypeId
     * in updateContentType.
     */
    private enum class ContentType {
        VOD, ART, ACTOR
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        OrientationUtils.applyTabletOrientation(this)

        binding = ActivityFilterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Get parameters from intent
        selectedTypeId = intent.getIntExtra("type_id", 0)
        // These are preset filters from the caller, and missing extras become 0 or empty, meaning
        // none. A type_id naming a sub-type is replaced by its parent once the catalogue arrives.
        // Class, area and year are kept and only pre-check a chip whose text matches exactly.
        selectedClass = intent.getStringExtra("class") ?: ""
        selectedArea = intent.getStringExtra("area") ?: ""
        selectedYear = intent.getStringExtra("year") ?: ""

        // The order matters here. Adapters must exist before updateRecyclerViewLayout or any
        // loader uses them. loadFilterData comes last because it starts the network work that ends
        // in loadContent.
        initToolbar()
        initRecyclerView()
        initAdapters()
        initSortChips()
        initToggleButton()
        loadFilterData()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only a grid layout manager is adjusted, since the linear one used for articles has no
        // span count. The integer resource is reread so the value for the new configuration
        // applies.
        super.onConfigurationChanged(newConfig)
        // Update the grid span count for the new configuration
        (binding.rvVodList.layoutManager as? GridLayoutManager)?.apply {
            spanCount = resources.getInteger(R.integer.grid_span_filter)
        }
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "筛选"
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * The panel always starts expanded. Each tap flips the flag and reapplies visibility and icon
     * together.
     */
    private fun initToggleButton() {
        isFilterExpanded = true
        updateToggleButton()

        binding.btnToggleFilter.setOnClickListener {
            isFilterExpanded = !isFilterExpanded
            updateToggleButton()
        }
    }

    /**
     * GONE removes the filter content from layout entirely, so the list below takes over its space
     * while collapsed.
     */
    private fun updateToggleButton() {
        if (isFilterExpanded) {
            // 展开状态
            binding.layoutFilterContent.visibility = View.VISIBLE
            binding.btnToggleFilter.setImageResource(R.drawable.ic_expand_less)
        } else {
            // 收起状态
            binding.layoutFilterContent.visibility = View.GONE
            binding.btnToggleFilter.setImageResource(R.drawable.ic_expand_more)
        }
    }

    /**
     * The listener is attached once to the RecyclerView itself. It therefore keeps working after
     * updateRecyclerViewLayout swaps layout managers and adapters.
     */
    private fun initRecyclerView() {
        binding.rvVodList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // This runs on every scroll event, which is why checkLoadMore returns at once
                // while loading or when no pages remain.
                checkLoadMore()
            }
        })
    }

    /**
     * Each tap opens a detail screen keyed by the item's id. The player also receives the video
     * name.
     */
    private fun initAdapters() {
        vodAdapter = VodGridAdapter { vod ->
            val intent = Intent(this, PlayerActivity::class.java).apply {
                putExtra("vod_id", vod.id)
                putExtra("vod_name", vod.name)
            }
            startActivity(intent)
        }

        artAdapter = ArtListAdapter { art ->
            val intent = Intent(this, NewsDetailActivity::class.java).apply {
                putExtra("art_id", art.id)
            }
            startActivity(intent)
        }

        actorAdapter = ActorGridAdapter { actor ->
            val intent = Intent(this, ActorDetailActivity::class.java).apply {
                putExtra("actor_id", actor.id)
            }
            startActivity(intent)
        }
    }

    /**
     * Requests the next page when the last visible item is within three of the end. For example,
     * with 21 items loaded, a last visible position of 18, 19 or 20 triggers it. A
     * GridLayoutManager is also a LinearLayoutManager, so it matches the first branch. Any other
     * manager ends the check.
     */
    private fun checkLoadMore() {
        if (isLoading || !hasMoreData) return

        val layoutManager = binding.rvVodList.layoutManager
        val lastVisibleItemPosition = when (layoutManager) {
            is GridLayoutManager -> layoutManager.findLastVisibleItemPosition()
            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            else -> return
        }

        if (lastVisibleItemPosition >= layoutManager!!.itemCount - 3) {
            loadMoreContent()
        }
    }

    /**
     * Any change in the sort group reloads page 1. If no chip is left checked, no branch matches
     * and selectedSort keeps its value, but the reload still happens.
     */
    private fun initSortChips() {
        binding.chipGroupSort.setOnCheckedStateChangeListener { _, checkedIds ->
            val id = checkedIds.firstOrNull()
            when (id) {
                binding.chipSortRecommend.id -> selectedSort = "hits"
                binding.chipSortLatest.id -> selectedSort = "time"
                binding.chipSortScore.id -> selectedSort = "level"
            }
            resetAndLoadContent()
        }
    }

    /**
     * Requests action "list", page 1, and uses only its classList, the type catalogue with
     * per-type option maps. On success it derives parent types, moves a preset sub-type up to its
     * parent and rebuilds the chips. On a non-success code or an exception it switches to fixed
     * defaults. Every path loads content. In the non-success path the second loadContent call
     * returns at once, because the first already set isLoading.
     */
    private fun loadFilterData() {
        lifecycleScope.launch {
            try {
                // Load filter data from the video list API
                val response = App.instance.apiService.getVodListNew("list", 1)

                if (response.code == 1) {
                    allTypes = response.classList
                    
                    // Parse parent types (typePid == 0)
                    parentTypes = allTypes.filter { it.typePid == 0 }
                        .map { VodType(it.typeId, it.typeName, it.typePid) }
                    
                    // If a sub-type was selected, find its parent
                    if (selectedTypeId > 0) {
                        // For example, if the intent passed the id of a type whose typePid is 1,
                        // selectedTypeId becomes 1 so that parent's chip is checked. An id not in
                        // the catalogue, or one that is already top-level, is left unchanged.
                        val selectedType = allTypes.find { it.typeId == selectedTypeId }
                        if (selectedType != null && selectedType.typePid > 0) {
                            // This is a sub-type, use its parent
                            selectedTypeId = selectedType.typePid
                        }
                    }
                    
                    // Setup type chips
                    setupTypeChips()
                    
                    // Setup filter options for the selected type
                    updateFilterOptions()
                } else {
                    // Fallback to default data
                    loadDefaultFilterData()
                }
                
                // Load initial content
                loadContent()
                
            } catch (e: Exception) {
                // Any exception from the try block lands here, including one thrown during chip
                // setup or loadContent, not only from the request.
                Toast.makeText(this@FilterActivity, "加载筛选数据失败: ${e.message}", Toast.LENGTH_SHORT).show()
                loadDefaultFilterData()
            }
        }
    }

    /**
     * allTypes is not touched here, so on a first start it stays empty. updateFilterOptions then
     * finds no option map and the class, area and year groups get no chips, leaving only the type
     * and sort filters.
     */
    private fun loadDefaultFilterData() {
        parentTypes = listOf(
            VodType(1, "电影", 0),
            VodType(2, "剧集", 0),
            VodType(3, "综艺", 0),
            VodType(4, "动漫", 0)
        )
        setupTypeChips()
        updateFilterOptions()
        loadContent()
    }

    /**
     * Type id 8 selects articles and 9 selects actors. Every other id, including 0, selects
     * videos. Visibility and layout are updated together so the filters shown always match the
     * active adapter.
     */
    private fun updateContentType() {
        currentContentType = when (selectedTypeId) {
            8 -> ContentType.ART
            9 -> ContentType.ACTOR
            else -> ContentType.VOD
        }

        // Update UI visibility
        updateFilterVisibility()
        updateRecyclerViewLayout()
    }

    /**
     * Class, area, year and sort are sent only by the video endpoint, so they are hidden for
     * articles and actors. The type chips stay visible so the user can switch back.
     */
    private fun updateFilterVisibility() {
        val isVod = currentContentType == ContentType.VOD
        binding.layoutClassFilter.visibility = if (isVod) View.VISIBLE else View.GONE
        binding.layoutAreaFilter.visibility = if (isVod) View.VISIBLE else View.GONE
        binding.layoutYearFilter.visibility = if (isVod) View.VISIBLE else View.GONE
        binding.layoutSort.visibility = if (isVod) View.VISIBLE else View.GONE
    }

    /**
     * A new layout manager is created on every call, so the scroll position starts over whenever
     * the type's filter options are rebuilt.
     */
    private fun updateRecyclerViewLayout() {
        when (currentContentType) {
            ContentType.VOD -> {
                binding.rvVodList.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_span_filter))
                binding.rvVodList.adapter = vodAdapter
            }
            ContentType.ART -> {
                binding.rvVodList.layoutManager = LinearLayoutManager(this)
                binding.rvVodList.adapter = artAdapter
            }
            ContentType.ACTOR -> {
                binding.rvVodList.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_span_filter))
                binding.rvVodList.adapter = actorAdapter
            }
        }
    }

    /**
     * Looks up the selected type's option map. When that entry is missing or its typeExtend is
     * null, the first entry whose typePid equals the selected id supplies it instead. For example,
     * with selectedTypeId 0 and no entry of id 0, the first top-level entry's options are used,
     * because top-level entries have typePid 0.
     */
    private fun updateFilterOptions() {
        // Find extend from allTypes
        val typeInfo = allTypes.find { it.typeId == selectedTypeId }
        
        // If not found, fall back to the extend of a child type of the selected type
        currentTypeExtend = typeInfo?.typeExtend ?: allTypes.find { it.typePid == selectedTypeId }?.typeExtend
        
        // This must run before the chip builders so that visibility and adapter already match the
        // new type when content loads.
        updateContentType() // Determine if VOD, ART, etc.
        
        setupClassChips()
        setupAreaChips()
        setupYearChips()
    }

    /**
     * Returns an empty list for null or empty input. Otherwise it returns "全部" followed by the
     * trimmed, non-empty items. For example, "a, b,," gives [全部, a, b], and " , " gives just [全部].
     */
    private fun parseExtendList(extendValue: String?): List<String> {
        if (extendValue.isNullOrEmpty()) return emptyList()
        val list = extendValue.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Add "All" option at the beginning
        return if (list.isEmpty()) listOf("全部") else listOf("全部") + list
    }

    /**
     * The "全部" chip carries the Int tag 0, and each parent chip carries its type id. The listener
     * reads the tag back, so chip view ids never need to match type ids.
     */
    private fun setupTypeChips() {
        binding.chipGroupType.removeAllViews()
        
        // Add "全部" chip
        val allChip = createChip("全部", 0)
        allChip.isChecked = selectedTypeId == 0
        binding.chipGroupType.addView(allChip)
        
        // Add parent type chips
        for (type in parentTypes) {
            val chip = createChip(type.name, type.id)
            chip.isChecked = type.id == selectedTypeId
            binding.chipGroupType.addView(chip)
        }
        
        binding.chipGroupType.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val checkedId = checkedIds[0]
            val chip = binding.chipGroupType.findViewById<Chip>(checkedId)
            val typeId = chip.tag as? Int ?: 0
            // A new type clears class, area and year, because those values come from the old
            // type's option lists. The groups are then rebuilt before reloading. Reselecting the
            // same type only reloads.
            if (typeId != selectedTypeId) {
                selectedTypeId = typeId
                selectedClass = ""
                selectedArea = ""
                selectedYear = ""
                updateFilterOptions()
            }
            resetAndLoadContent()
        }
    }

    /**
     * Rebuilds the class chips from the current option map. With a preset selectedClass, only the
     * chip whose text matches is checked, so a value absent from the list leaves none checked
     * while selectedClass is still sent. Otherwise the first chip, "全部", is checked.
     */
    private fun setupClassChips() {
        binding.chipGroupClass.removeAllViews()
        val extendValue = currentTypeExtend?.get("class")
        val options = parseExtendList(extendValue)
        
        options.forEachIndexed { index, value ->
            val chip = createChip(value, value)
            chip.isChecked = if (selectedClass.isNotEmpty()) {
                value == selectedClass
            } else {
                index == 0 // Default to first ("全部")
            }
            binding.chipGroupClass.addView(chip)
        }
        
        binding.chipGroupClass.setOnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val checkedId = checkedIds[0]
            val chip = group.findViewById<Chip>(checkedId)
            // The tag holds the option text. "全部" is mapped back to empty so that the loader sends
            // a null class.
            selectedClass = chip.tag as? String ?: ""
            if (selectedClass == "全部") selectedClass = ""
            resetAndLoadContent()
        }
    }

    /**
     * Follows the same scheme as setupClassChips, applied to the "area" key and selectedArea.
     */
    private fun setupAreaChips() {
        binding.chipGroupArea.removeAllViews()
        val extendValue = currentTypeExtend?.get("area")
        val options = parseExtendList(extendValue)
        
        options.forEachIndexed { index, value ->
            val chip = createChip(value, value)
            chip.isChecked = if (selectedArea.isNotEmpty()) {
                value == selectedArea
            } else {
                index == 0
            }
            binding.chipGroupArea.addView(chip)
        }
        
        binding.chipGroupArea.setOnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val checkedId = checkedIds[0]
            val chip = group.findViewById<Chip>(checkedId)
            selectedArea = chip.tag as? String ?: ""
            if (selectedArea == "全部") selectedArea = ""
            resetAndLoadContent()
        }
    }

    /**
     * Follows the same scheme for the "year" key. Years stay strings, exactly as listed in the
     * option map.
     */
    private fun setupYearChips() {
        binding.chipGroupYear.removeAllViews()
        val extendValue = currentTypeExtend?.get("year")
        val options = parseExtendList(extendValue)
        
        options.forEachIndexed { index, value ->
            val chip = createChip(value, value)
            chip.isChecked = if (selectedYear.isNotEmpty()) {
                value == selectedYear
            } else {
                index == 0
            }
            binding.chipGroupYear.addView(chip)
        }
        
        binding.chipGroupYear.setOnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val checkedId = checkedIds[0]
            val chip = group.findViewById<Chip>(checkedId)
            selectedYear = chip.tag as? String ?: ""
            if (selectedYear == "全部") selectedYear = ""
            resetAndLoadContent()
        }
    }

    /**
     * Listeners recover the selection from the tag, which is an Int for type chips and a String
     * for the other groups. Minimum sizes are given in dp and converted with dpToPx.
     */
    private fun createChip(text: String, tag: Any?): Chip {
        return Chip(this).apply {
            this.text = text
            this.tag = tag
            isCheckable = true
            isClickable = true
            isFocusable = true
            textSize = 10.8f
            minWidth = dpToPx(29)
            minHeight = dpToPx(19)
            // Disable minimum touch target size to prevent forced padding
            setEnsureMinTouchTargetSize(false)
        }
    }

    /**
     * The conversion truncates toward zero. For example, 29 dp at density 2.75 is 79.75, which
     * becomes 79 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * The entry point for every filter or sort change. Cancelling the old job and clearing
     * isLoading here lets loadContent start at once. The old job's finally block sees isActive
     * false and leaves isLoading and the progress bar alone.
     */
    private fun resetAndLoadContent() {
        loadJob?.cancel()
        isLoading = false
        currentPage = 1
        hasMoreData = true
        vodList.clear()
        artList.clear()
        actorList.clear()
        // All three adapters are emptied, not just the active one, so switching content type later
        // never shows items from earlier filters.
        vodAdapter.submitList(emptyList())
        artAdapter.submitList(emptyList())
        actorAdapter.submitList(emptyList())
        loadContent()
    }

    /**
     * The first-page loaders return early while a load runs. A fresh start therefore has to go
     * through resetAndLoadContent, which clears isLoading first.
     */
    private fun loadContent() {
        when (currentContentType) {
            ContentType.VOD -> loadVodList()
            ContentType.ART -> loadArtList()
            ContentType.ACTOR -> loadActorList()
        }
    }

    private fun loadMoreContent() {
        when (currentContentType) {
            ContentType.VOD -> loadMoreVodList()
            ContentType.ART -> loadMoreArtList()
            ContentType.ACTOR -> loadMoreActorList()
        }
    }

    /**
     * Loads currentPage, which is 1 after a reset, into vodList and updates the result count.
     * Empty filters and type 0 become null arguments. Each page holds 21 items, sorted by
     * selectedSort descending.
     */
    private fun loadVodList() {
        if (isLoading) return
        isLoading = true
        binding.progressBar.visibility = View.VISIBLE
        binding.tvNoMore.visibility = View.GONE

        loadJob = lifecycleScope.launch {
            try {
                // 使用视频列表接口
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val classArg = selectedClass.ifEmpty { null }
                val areaArg = selectedArea.ifEmpty { null }
                val yearArg = selectedYear.ifEmpty { null }
                
                val response = App.instance.apiService.getVodListNew(
                    ac = "videolist",
                    limit = 21,
                    typeId = typeId,
                    page = currentPage,
                    className = classArg,
                    area = areaArg,
                    year = yearArg,
                    order = selectedSort,
                    by = "desc"
                )

                if (response.code == 1) {
                    totalCount = response.total
                    binding.tvResultCount.text = "共 $totalCount 个影片"
                    // Pages are appended rather than replaced. A fresh copy of the whole list goes
                    // to the adapter each time, instead of the mutable list itself.
                    val newList = response.list.map { it.toVod() }
                    vodList.addAll(newList)
                    vodAdapter.submitList(vodList.toList())

                    // For example, with pageCount 3 this is true after pages 1 and 2 and false
                    // after page 3. With pageCount 0 it is false at once and the end marker shows.
                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        binding.tvNoMore.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@FilterActivity, "加载影片失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // isActive is false after cancellation, so a request abandoned by a reset shows no
                // error toast.
                if (isActive) Toast.makeText(this@FilterActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                if (isActive) {
                    isLoading = false
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sends the same request as loadVodList for the next page but leaves the result count alone
     * and shows no message. A non-success code keeps the advanced page number, while an exception
     * rolls it back.
     */
    private fun loadMoreVodList() {
        if (isLoading || !hasMoreData) return
        isLoading = true
        binding.progressBar.visibility = View.VISIBLE
        currentPage++

        loadJob = lifecycleScope.launch {
            try {
                // 使用视频列表接口
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val classArg = selectedClass.ifEmpty { null }
                val areaArg = selectedArea.ifEmpty { null }
                val yearArg = selectedYear.ifEmpty { null }
                
                val response = App.instance.apiService.getVodListNew(
                    ac = "videolist",
                    limit = 21,
                    typeId = typeId,
                    page = currentPage,
                    className = classArg,
                    area = areaArg,
                    year = yearArg,
                    order = selectedSort,
                    by = "desc"
                )

                if (response.code == 1) {
                    val newList = response.list.map { it.toVod() }
                    vodList.addAll(newList)
                    vodAdapter.submitList(vodList.toList())

                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        binding.tvNoMore.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // This is skipped when cancelled, because resetAndLoadContent has already set
                // currentPage to 1 and a decrement would leave it at 0.
                if (isActive) currentPage--
            } finally {
                if (isActive) {
                    isLoading = false
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The article variant fetches 20 per page, filtered only by type id. Class, area, year and
     * sort are not sent.
     */
    private fun loadArtList() {
        if (isLoading) return
        isLoading = true
        binding.progressBar.visibility = View.VISIBLE
        binding.tvNoMore.visibility = View.GONE

        loadJob = lifecycleScope.launch {
            try {
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val response = App.instance.apiService.getArtList("list", 20, currentPage, typeId)

                if (response.code == 1) {
                    totalCount = response.total
                    binding.tvResultCount.text = "共 $totalCount 篇资讯"
                    artList.addAll(response.list)
                    artAdapter.submitList(artList.toList())

                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        binding.tvNoMore.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@FilterActivity, "加载资讯失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isActive) Toast.makeText(this@FilterActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                if (isActive) {
                    isLoading = false
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Loads the next article page, with the same page increment, rollback on exception and
     * end-of-list rule as loadMoreVodList.
     */
    private fun loadMoreArtList() {
        if (isLoading || !hasMoreData) return
        isLoading = true
        binding.progressBar.visibility = View.VISIBLE
        currentPage++

        loadJob = lifecycleScope.launch {
            try {
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val response = App.instance.apiService.getArtList("list", 20, currentPage, typeId)

                if (response.code == 1) {
                    artList.addAll(response.list)
                    artAdapter.submitList(artList.toList())

                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        binding.tvNoMore.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                if (isActive) currentPage--
            } finally {
                if (isActive) {
                    isLoading = false
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The actor variant fetches 21 per page, always ordered by hits descending, so selectedSort
     * has no effect. The type id sent is 9 whenever this content type is active.
     */
    private fun loadActorList() {
        if (isLoading) return
        isLoading = true
        binding.progressBar.visibility = View.VISIBLE
        binding.tvNoMore.visibility = View.GONE

        loadJob = lifecycleScope.launch {
            try {
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val response = App.instance.apiService.getActorList(
                    ac = "list",
                    limit = 21,
                    page = currentPage,
                    typeId = typeId,
                    order = "hits",
                    by = "desc"
                )

                if (response.code == 1) {
                    totalCount = response.total
                    binding.tvResultCount.text = "共 $totalCount 位演员"
                    actorList.addAll(response.list)
                    actorAdapter.submitList(actorList.toList())

                    hasMoreData = currentPage < response.pageCount
                    if (!hasMoreData) {
                        binding.tvNoMore.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@FilterActivity, "加载演员失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isActive) Toast.makeText(this@FilterActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                if (isActive) {
                    isLoading = false
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Loads the next actor page, with the same page increment, rollback on exception and
     * hasMoreData rule as the other load-more methods.
     */
    private fun loadMoreActorList() {
        if (isLoading || !hasMoreData) return
        isLoading = true
        binding.progressBar.visibility = View.VISIBLE
        currentPage++

        loadJob = lifecycleScope.launch {
            try {
                val typeId = if (selectedTypeId > 0) selectedTypeId else null
                val response = App.instance.apiService.getActorList(
                    ac = "list",
                    limit = 21,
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
                        binding.tvNoMore.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                if (isActive) currentPage--
            } finally {
                if (isActive) {
                    isLoading = false
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }
}
