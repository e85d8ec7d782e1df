/*
 * One page of stations, driven by the activity-scoped RadioViewModel. The tab number from the
 * arguments picks which LiveData list and has-more flag the page observes, and which load method
 * it calls. load starts the view model's job and keeps isLoading set until that job ends. It then
 * hides the spinners and shows the view model's error either as a toast or as the empty text.
 * Scrolling near the end fetches the next page, pulling down reloads from the start, and a tap
 * plays the station, stores it in history and reports a click.
 */
package com.evdanex.video.ui.radio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.databinding.FragmentRadioTabBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 电台首页的一个标签页（热门 / 最新 / 中国），数据来自 Activity 共享的 RadioViewModel，
 * 下拉刷新，滚动到底部时加载下一页。
 */
class RadioTabFragment : Fragment() {

    companion object {
        const val TAB_HOT = 0
        const val TAB_LATEST = 1
        const val TAB_CHINA = 2
        private const val ARG_TAB = "tab"

        fun newInstance(tab: Int): RadioTabFragment =
            RadioTabFragment().apply { arguments = bundleOf(ARG_TAB to tab) }
    }

    private var _binding: FragmentRadioTabBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    private val viewModel: RadioViewModel by activityViewModels()
    private lateinit var adapter: RadioAdapter
    private lateinit var favoritesManager: RadioFavoritesManager

    /**
     * Set from the arguments in onCreate, before any view exists, so the stations and hasMore
     * getters below see the final tab.
     */
    private var tab = TAB_HOT
    /**
     * Prevents overlapping loads. load sets it, and the coroutine launched there clears it.
     */
    private var isLoading = false

    /**
     * Any tab number other than 1 or 2 falls back to the hot list, matching the default used in
     * onCreate.
     */
    private val stations: LiveData<List<RadioStation>>
        get() = when (tab) {
            TAB_LATEST -> viewModel.latestStations
            TAB_CHINA -> viewModel.chinaStations
            else -> viewModel.topStations
        }

    private val hasMore: LiveData<Boolean>
        get() = when (tab) {
            TAB_LATEST -> viewModel.latestHasMore
            TAB_CHINA -> viewModel.chinaHasMore
            else -> viewModel.topHasMore
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tab = arguments?.getInt(ARG_TAB, TAB_HOT) ?: TAB_HOT
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRadioTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        favoritesManager = RadioFavoritesManager(requireContext())

        // The favourite toast reads the state after the toggle, so tapping a station that was not
        // a favourite shows 已收藏.
        adapter = RadioAdapter(
            onStationClick = { station -> playStation(station) },
            onFavoriteClick = { station ->
                viewModel.toggleFavorite(station)
                Toast.makeText(
                    requireContext(),
                    if (viewModel.isFavorite(station.stationuuid)) "已收藏" else "已取消收藏",
                    Toast.LENGTH_SHORT
                ).show()
                refreshFavorites()
            }
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Paging starts only on a downward scroll (dy > 0), while no load runs, and when
                // another page is known to exist. A null hasMore counts as no more.
                if (isLoading || dy <= 0 || hasMore.value != true) return
                val lm = recyclerView.layoutManager as LinearLayoutManager
                // The next page is requested once the last visible row is within 5 of the end.
                // With 40 rows, reaching position 35 starts it.
                if (lm.findLastVisibleItemPosition() >= adapter.itemCount - 5) load(reset = false)
            }
        })

        binding.swipeRefresh.setOnRefreshListener { load(reset = true) }

        stations.observe(viewLifecycleOwner) { list ->
            adapter.submitList(list)
            refreshFavorites()
            // While a load runs, the empty view is left alone, because load sets it when it
            // finishes and knows the error.
            if (!isLoading) updateEmptyView(null)
        }

        // The lists live in the activity's view model, so a page that comes back (after a swipe
        // away or a rotation) shows what was loaded before instead of fetching it again.
        if (stations.value == null) load(reset = true)
    }

    override fun onResume() {
        super.onResume()
        // Favourites may have changed on another screen.
        refreshFavorites()
    }

    private fun load(reset: Boolean) {
        // A second pull during a load only stops the pull indicator; the running load is neither
        // restarted nor joined twice.
        if (isLoading) {
            if (reset) binding.swipeRefresh.isRefreshing = false
            return
        }
        isLoading = true
        if (reset) {
            // The centre progress bar appears only when the reload did not come from the swipe
            // gesture, which shows its own indicator.
            if (!binding.swipeRefresh.isRefreshing) binding.progressBar.visibility = View.VISIBLE
            binding.tvEmpty.visibility = View.GONE
        } else {
            binding.layoutLoadMore.visibility = View.VISIBLE
        }

        val job: Job = when (tab) {
            TAB_LATEST -> viewModel.loadLatestStations(reset)
            TAB_CHINA -> viewModel.loadChinaStations(reset)
            else -> viewModel.loadTopStations(reset)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The finally block clears isLoading even when this coroutine is cancelled because
                // the view was destroyed, so the next view of this fragment can load again.
                job.join()
            } finally {
                isLoading = false
            }
            binding.progressBar.visibility = View.GONE
            binding.layoutLoadMore.visibility = View.GONE
            binding.swipeRefresh.isRefreshing = false
            val error = viewModel.error.value
            // An error becomes a toast only when rows are already shown. With an empty list,
            // updateEmptyView shows it in the empty text instead.
            if (error != null && adapter.itemCount > 0) {
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
            }
            updateEmptyView(error)
        }
    }

    private fun updateEmptyView(error: String?) {
        if (stations.value.isNullOrEmpty()) {
            binding.tvEmpty.text = error ?: "暂无电台"
            binding.tvEmpty.visibility = View.VISIBLE
        } else {
            binding.tvEmpty.visibility = View.GONE
        }
    }

    private fun playStation(station: RadioStation) {
        RadioPlayerManager.getInstance(requireContext()).play(station)
        viewModel.addToHistory(station)
        Toast.makeText(requireContext(), "正在播放: ${station.name}", Toast.LENGTH_SHORT).show()
        // 上报一次点击（失败只记日志）
        val repository = RadioRepository(requireContext().applicationContext)
        // The click report runs in the view's lifecycle scope, so it is cancelled if the view is
        // destroyed before it finishes.
        viewLifecycleOwner.lifecycleScope.launch { repository.recordClick(station.stationuuid) }
    }

    private fun refreshFavorites() {
        // The adapter gets only the set of favourite uuids, read fresh from RadioFavoritesManager
        // on each call.
        adapter.updateFavorites(favoritesManager.getFavorites().map { it.stationuuid }.toSet())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view be freed while the fragment object itself
        // lives on.
        _binding = null
    }
}
