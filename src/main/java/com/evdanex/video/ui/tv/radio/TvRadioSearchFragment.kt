/*
 * Shows radio stations in a five-column TV grid, loaded by category, by keyword search or from
 * saved favorites, and plays one when it is clicked or selected with the D-pad. The flow is
 * onCreate reading the category argument, then onViewCreated binding views, building the adapter
 * and calling loadCategory. loadCategory and search reset the paging state and the list, then read
 * favorites directly or start a coroutine in loadStations that queries RadioRepository on the IO
 * dispatcher. Each result page is appended to stationList. The scroll listener pages on through
 * loadMore, which calls loadStations again with the advanced offset. Clicks in the adapter go to
 * playStation, which starts playback, records history and moves the playing indicator.
 */
package com.evdanex.video.ui.tv.radio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.ui.radio.RadioFavoritesManager
import com.evdanex.video.ui.radio.RadioHistoryManager
import com.evdanex.video.ui.radio.RadioPlayerManager
import com.evdanex.video.ui.radio.RadioRepository
import com.evdanex.video.ui.radio.RadioSearchParams
import com.evdanex.video.ui.radio.RadioStation
import com.bumptech.glide.Glide
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV端电台搜索结果页
 * 
 * 展示搜索结果、分类列表等
 */
class TvRadioSearchFragment : Fragment() {

    /**
     * These views are bound in onViewCreated, so any method that touches them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressLoading: View
    private lateinit var progressLoadMore: View
    private lateinit var emptyView: TextView
    
    /**
     * Created in setupRecyclerView, so loadCategory, search and updatePlayingState must only be
     * called once the view exists.
     */
    private lateinit var adapter: TvRadioStationAdapter
    private var searchJob: Job? = null
    /**
     * Stays true while a request runs; the scroll listener and loadMore check it so that only one
     * page request is active at a time.
     */
    private var isLoading = false
    /**
     * True only when the last page came back full, which tells the scroll listener that another
     * page may exist.
     */
    private var hasMore = false
    /**
     * Number of stations already fetched for the current category or keyword; it is sent as the
     * paging offset of the next request.
     */
    private var offset = 0
    private val pageLimit = 50

    /**
     * Holds every page fetched so far; the adapter gets a copy through toList, so later appends do
     * not change the list it is drawing.
     */
    private val stationList = mutableListOf<RadioStation>()
    private var currentCategory = CATEGORY_HOT
    private var currentKeyword = ""

    companion object {
        const val CATEGORY_HOT = "hot"
        const val CATEGORY_LATEST = "latest"
        const val CATEGORY_CHINA = "china"
        const val CATEGORY_FAVORITE = "favorite"
        const val CATEGORY_SEARCH = "search"

        /**
         * The category is stored under the key "category", the same key onCreate reads back.
         */
        fun newInstance(category: String = CATEGORY_HOT): TvRadioSearchFragment {
            return TvRadioSearchFragment().apply {
                arguments = Bundle().apply {
                    putString("category", category)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Falls back to CATEGORY_HOT when the argument bundle has no category.
            currentCategory = it.getString("category", CATEGORY_HOT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tv_radio_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.rv_stations)
        progressLoading = view.findViewById(R.id.progress_loading)
        progressLoadMore = view.findViewById(R.id.progress_load_more)
        emptyView = view.findViewById(R.id.tv_empty)

        setupRecyclerView()
        loadCategory(currentCategory)
    }

    private fun setupRecyclerView() {
        adapter = TvRadioStationAdapter { station -> playStation(station) }
        
        // Five columns per row; the scroll listener also uses a margin of five items, which is one
        // row.
        val layoutManager = GridLayoutManager(requireContext(), 5)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Keeps the list container itself out of focus so D-pad focus goes to the item views.
        recyclerView.isFocusable = false

        // 滚动监听，加载更多
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as GridLayoutManager
                val lastVisible = lm.findLastVisibleItemPosition()
                
                // With 50 items loaded, the next page is requested once the last visible position
                // reaches 45 or more, which is the final row.
                if (lastVisible >= adapter.itemCount - 5 && hasMore && !isLoading) {
                    loadMore()
                }
            }
        })
    }

    /**
     * 加载分类数据
     */
    fun loadCategory(category: String) {
        currentCategory = category
        currentKeyword = ""
        // Cancels the old request so its results cannot be appended to the new category. The flag
        // is then cleared by hand, because a cancelled job returns early and never resets
        // isLoading itself.
        searchJob?.cancel()
        isLoading = false
        offset = 0
        stationList.clear()
        // Clears the grid at once so the old category's stations do not stay visible while the new
        // one loads.
        adapter.submitList(emptyList())

        // 更新播放状态
        val currentUuid = RadioPlayerManager.getInstance(requireContext()).currentStation?.stationuuid
        adapter.updatePlayingState(currentUuid)

        if (category == CATEGORY_FAVORITE) {
            loadFavorites()
        } else {
            loadStations()
        }
    }

    /**
     * 搜索电台
     */
    fun search(keyword: String) {
        currentCategory = CATEGORY_SEARCH
        currentKeyword = keyword
        // The earlier job is not cancelled here; loadStations cancels it when it starts the new
        // request.
        isLoading = false
        offset = 0
        stationList.clear()
        adapter.submitList(emptyList())

        // 更新播放状态
        val currentUuid = RadioPlayerManager.getInstance(requireContext()).currentStation?.stationuuid
        adapter.updatePlayingState(currentUuid)

        loadStations()
    }

    private fun loadFavorites() {
        isLoading = true
        progressLoading.visibility = View.VISIBLE
        emptyView.visibility = View.GONE

        // Favorites are read in one step on the main thread, so isLoading is only true inside this
        // call and no scroll event can see it.
        val favorites = RadioFavoritesManager(requireContext()).getFavorites()
        
        isLoading = false
        progressLoading.visibility = View.GONE

        stationList.clear()
        stationList.addAll(favorites)
        adapter.submitList(stationList.toList())
        // Favorites come as a single list, so paging is switched off; loadMore also rejects this
        // category.
        hasMore = false

        updateEmptyView(stationList.isEmpty())
    }

    private fun loadStations() {
        // A request already in flight blocks a new one. loadCategory and search clear the flag
        // first, so they always start a fresh request.
        if (isLoading) return
        isLoading = true
        progressLoading.visibility = View.VISIBLE
        emptyView.visibility = View.GONE

        searchJob?.cancel()
        // The job runs in the view's lifecycle scope, so it ends when the view is destroyed.
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // currentCategory, currentKeyword and offset are read when this block runs, so
                // they reflect the state at that moment.
                val stations = withContext(Dispatchers.IO) {
                    val repository = RadioRepository(requireContext())
                    when (currentCategory) {
                        CATEGORY_HOT -> repository.getTopStations(pageLimit, offset)
                        CATEGORY_LATEST -> repository.getLatestStations(pageLimit, offset)
                        CATEGORY_CHINA -> repository.getChinaStations(pageLimit, offset)
                        CATEGORY_SEARCH -> {
                            if (currentKeyword.isNotEmpty()) {
                                repository.searchStations(
                                    RadioSearchParams(
                                        name = currentKeyword,
                                        order = "clickcount",
                                        offset = offset,
                                        limit = pageLimit
                                    )
                                )
                            } else {
                                // An empty keyword skips the network request, and the empty view
                                // is shown.
                                emptyList()
                            }
                        }
                        else -> repository.getTopStations(pageLimit, offset)
                    }
                }

                // 检查Fragment是否还在
                if (!isAdded) return@launch

                isLoading = false
                progressLoading.visibility = View.GONE
                progressLoadMore.visibility = View.GONE

                stationList.addAll(stations)
                adapter.submitList(stationList.toList())
                // A full page of 50 keeps paging on; a page of 37 marks the end, and offset then
                // advances from 50 to 87.
                hasMore = stations.size >= pageLimit
                offset += stations.size

                updateEmptyView(stationList.isEmpty())
            } catch (e: Exception) {
                // Cancellation is expected when the category or keyword changes or the view is
                // destroyed, so the UI is left alone in that case.
                if (!isAdded || e is CancellationException) return@launch
                isLoading = false
                progressLoading.visibility = View.GONE
                progressLoadMore.visibility = View.GONE
                // Stations already loaded stay on screen, and the empty view appears only when
                // nothing has been loaded.
                Toast.makeText(requireContext(), "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                updateEmptyView(stationList.isEmpty())
            }
        }
    }

    private fun loadMore() {
        if (isLoading || currentCategory == CATEGORY_FAVORITE) return
        // Shows the small bottom spinner; the full-screen spinner is also shown by loadStations.
        progressLoadMore.visibility = View.VISIBLE
        loadStations()
    }

    private fun updateEmptyView(isEmpty: Boolean) {
        // loadStations clears isLoading before calling this, so the empty view is not suppressed
        // after a finished request.
        if (isEmpty && !isLoading) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun playStation(station: RadioStation) {
        // Playback is started first, then the click is saved to history.
        RadioPlayerManager.getInstance(requireContext()).play(station)
        
        // 添加到播放历史（只在点击时添加）
        RadioHistoryManager(requireContext()).addToHistory(station)
        
        Toast.makeText(requireContext(), "正在播放: ${station.name}", Toast.LENGTH_SHORT).show()
        // Moves the indicator straight away instead of waiting for the player to report the
        // change.
        adapter.updatePlayingState(station.stationuuid)
    }

    /**
     * 更新播放状态（供外部调用）
     */
    fun updatePlayingState(uuid: String?) {
        adapter.updatePlayingState(uuid)
    }

    override fun onDestroyView() {
        // Cancels the request before the views are released so no late result touches them.
        searchJob?.cancel()
        super.onDestroyView()
    }

    /**
     * TV端电台站点适配器（GridLayoutManager）
     */
    class TvRadioStationAdapter(
        private val onItemClick: (RadioStation) -> Unit
    ) : RecyclerView.Adapter<TvRadioStationAdapter.ViewHolder>() {

        private var stations = listOf<RadioStation>()
        private var currentPlayingUuid: String? = null

        /**
         * Swaps the whole list and redraws every item; it does no diffing, so callers pass a fresh
         * copy each time.
         */
        fun submitList(list: List<RadioStation>) {
            stations = list
            notifyDataSetChanged()
        }

        fun updatePlayingState(uuid: String?) {
            currentPlayingUuid = uuid
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tv_radio_station, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each bind compares the item's uuid against the single stored playing uuid.
            holder.bind(stations[position], currentPlayingUuid)
        }

        override fun getItemCount() = stations.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivFavicon: ImageView = itemView.findViewById(R.id.iv_favicon)
            private val tvName: TextView = itemView.findViewById(R.id.tv_name)
            private val tvTags: TextView = itemView.findViewById(R.id.tv_tags)
            private val indicatorPlaying: View = itemView.findViewById(R.id.indicator_playing)

            /**
             * A focused card scales up to 108% over 150 ms and shrinks back when it loses focus,
             * so the D-pad position is easy to see.
             */
            init {
                // 焦点变化动画
                itemView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        itemView.animate()
                            .scaleX(1.08f)
                            .scaleY(1.08f)
                            .setDuration(150)
                            .start()
                    } else {
                        itemView.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(150)
                            .start()
                    }
                }

                itemView.setOnClickListener {
                    // bindingAdapterPosition is NO_POSITION while the item is being removed or
                    // laid out again, and clicks in that state are ignored.
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(stations[position])
                    }
                }

                // Consumes key-down of D-pad center or Enter and opens the station. All other keys
                // return false so they continue to focus navigation.
                itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                        (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == android.view.KeyEvent.KEYCODE_ENTER)
                    ) {
                        val position = bindingAdapterPosition
                        if (position != RecyclerView.NO_POSITION) {
                            onItemClick(stations[position])
                        }
                        true
                    } else {
                        false
                    }
                }
            }

            fun bind(station: RadioStation, playingUuid: String?) {
                tvName.text = station.name
                // A station without tags shows an empty line rather than "null".
                tvTags.text = station.tags ?: ""

                // 加载Favicon
                Glide.with(itemView.context)
                    .load(station.favicon)
                    .placeholder(R.drawable.ic_radio)
                    .error(R.drawable.ic_radio)
                    .into(ivFavicon)

                // 播放指示器
                indicatorPlaying.visibility = 
                    if (station.stationuuid == playingUuid) View.VISIBLE else View.GONE
            }
        }
    }
}
