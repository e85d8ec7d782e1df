/*
 * Shows a paged list of radio stations for one category (country, tag or language) taken from the
 * launching intent, and lets the user play a station or toggle it as a favorite. onCreate reads
 * the extras, builds the repository and favorites manager, binds the views and the adapter, then
 * loads the first page. Scrolling down near the end calls loadMore, which fetches the page at
 * currentOffset and appends it to currentResults. isLoading and hasMore together keep fetches to
 * one at a time and stop paging after a short page. After each list change or favorite toggle, the
 * adapter gets the current set of favorite IDs.
 */
package com.evdanex.video.ui.radio

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.utils.OrientationUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class CategoryStationsActivity : AppCompatActivity() {

    /**
     * Intent extra keys; a type other than "country", "tag" or "language" makes loadStations show
     * the empty view because no request is made.
     */
    companion object {
        const val EXTRA_TYPE = "type"
        const val EXTRA_VALUE = "value"
        const val EXTRA_TITLE = "title"
    }

    private lateinit var repository: RadioRepository
    private lateinit var favoritesManager: RadioFavoritesManager
    private lateinit var adapter: RadioAdapter

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressLoadMore: ProgressBar
    private lateinit var emptyView: TextView
    private lateinit var layoutLoadMore: LinearLayout

    private var categoryType = ""
    private var categoryValue = ""
    private var isLoading = false
    /**
     * Count of stations received so far, sent as the offset of the next request.
     */
    private var currentOffset = 0
    private val pageLimit = 50
    private val currentResults = mutableListOf<RadioStation>()
    /**
     * True only when the last page came back full, so another page may exist.
     */
    private var hasMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        setContentView(R.layout.activity_category_stations)
        RadioPlayerBarHelper.bind(this)

        categoryType = intent.getStringExtra(EXTRA_TYPE) ?: ""
        categoryValue = intent.getStringExtra(EXTRA_VALUE) ?: ""
        // With no title extra, the category value itself is shown as the title.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: categoryValue

        repository = RadioRepository(this)
        favoritesManager = RadioFavoritesManager(this)

        initViews()

        tvTitle.text = title
        btnBack.setOnClickListener { finish() }

        setupRecyclerView()
        loadStations()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvTitle = findViewById(R.id.tv_title)
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        emptyView = findViewById(R.id.tv_empty)
        layoutLoadMore = findViewById(R.id.layout_load_more)
        progressLoadMore = findViewById(R.id.progress_load_more)
    }

    /**
     * The favorite callback toggles by stationuuid, then re-reads all favorites so the row icons
     * match the stored state.
     */
    private fun setupRecyclerView() {
        adapter = RadioAdapter(
            onPlayClick = { station ->
                RadioPlayerManager.getInstance(this).play(station)
            },
            onFavoriteClick = { station ->
                if (favoritesManager.isFavorite(station.stationuuid)) {
                    favoritesManager.removeFavorite(station.stationuuid)
                    Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show()
                } else {
                    favoritesManager.addFavorite(station)
                    Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show()
                }
                refreshFavorites()
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls while no fetch is running and more pages remain can
                // trigger a load.
                if (isLoading || !hasMore || dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // For example, with 50 stations loaded, loadMore runs once the last visible
                // position reaches 45.
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                // Load the next page when within 5 items of the end
                if (lastVisible >= adapter.itemCount - 5) {
                    loadMore()
                }
            }
        })
    }

    /**
     * reset true clears paging state and shows the full-screen spinner; reset false keeps the list
     * and shows only the footer spinner.
     */
    private fun loadStations(reset: Boolean = true) {
        if (reset) {
            currentOffset = 0
            currentResults.clear()
            hasMore = false
            progressBar.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE
            layoutLoadMore.visibility = View.GONE
        } else {
            progressLoadMore.visibility = View.VISIBLE
        }

        // Set before launching so scroll events during the fetch cannot start a second request;
        // the finally block clears it on success, failure or cancellation.
        isLoading = true
        lifecycleScope.launch {
            try {
                val results = when (categoryType) {
                    "country" -> repository.getStationsByCountry(categoryValue, pageLimit, currentOffset)
                    "tag" -> repository.getStationsByTag(categoryValue, pageLimit, currentOffset)
                    "language" -> repository.searchStations(
                        RadioSearchParams(
                            language = categoryValue,
                            limit = pageLimit,
                            offset = currentOffset
                        )
                    )
                    else -> emptyList()
                }

                // On reset the adapter is handed null before the new results, so the first page
                // replaces the old contents instead of being added to them.
                if (reset) {
                    currentResults.clear()
                    adapter.submitList(null)
                }

                currentResults.addAll(results)
                // toList passes a copy, so later additions to currentResults do not change the
                // list the adapter already holds.
                adapter.submitList(currentResults.toList())
                refreshFavorites()

                // With pageLimit 50, a 50-item page sets hasMore and moves the offset from 0 to
                // 50; a 30-item page clears hasMore and paging stops.
                hasMore = results.size >= pageLimit
                currentOffset += results.size

                progressBar.visibility = View.GONE
                progressLoadMore.visibility = View.GONE

                if (currentResults.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    layoutLoadMore.visibility = View.GONE
                } else {
                    recyclerView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                    layoutLoadMore.visibility = if (hasMore) View.VISIBLE else View.GONE
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                progressLoadMore.visibility = View.GONE
                Toast.makeText(this@CategoryStationsActivity, "加载电台失败", Toast.LENGTH_SHORT).show()
                // Rows already loaded stay visible after a failed page; hasMore keeps its value,
                // so a later scroll can try that page again.
                if (currentResults.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    layoutLoadMore.visibility = View.GONE
                }
            } finally {
                isLoading = false
            }
        }
    }

    private fun loadMore() {
        // Repeats the scroll listener's guard so a call from anywhere cannot start an overlapping
        // fetch.
        if (!isLoading && hasMore) {
            loadStations(reset = false)
        }
    }

    private fun refreshFavorites() {
        // Collects the stationuuid of every stored favorite into a set for the adapter's lookups.
        val favoriteIds = favoritesManager.getFavorites()
            .map { it.stationuuid }
            .toSet()
        adapter.updateFavorites(favoriteIds)
    }
}
