/*
 * Shows a bookstore tab where rows of chips for channel, rank type and category decide which books
 * fill a three-column grid. Each row is rebuilt from scratch on every selection. A chip click
 * updates the shared selection fields (currentChannel, rankMold, currentCategoryId) and then calls
 * reloadFirstPage, which resets paging and starts loadPage. loadPage cancels any running request,
 * fetches through NovelRepo in lifecycleScope, and either replaces or appends the adapter
 * contents. The "all" category gets its whole board at once and shows it twenty items at a time
 * from memory, while other categories are paged from the repository by offset, and scrolling near
 * the end calls loadMore to pick between these two paths.
 */
package com.evdanex.video.ui.novel

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.FragmentYangshiBookstoreBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * 书店 Tab：两个频道（男生/女生），每个频道下展示榜单分类，
 * 点某个分类 → 展示该分类的阅读榜/新书榜。
 */
class YangshiBookstoreFragment : Fragment() {

    /**
     * _binding is non-null only between onCreateView and onDestroyView; binding throws outside
     * that window, so the coroutine checks _binding before it touches views.
     */
    private var _binding: FragmentYangshiBookstoreBinding? = null
    private val binding get() = _binding!!

    /**
     * Filled by initChannels with two tabs whose value, "1" or "2", drives currentGender.
     */
    private val channels = mutableListOf<CateTab>()
    private var currentChannel: CateTab? = null
    /**
     * Starts empty; renderCategories then finds no match and adopts the first entry, "all", so the
     * first render selects "all".
     */
    private var currentCategoryId = ""
    private var currentCategoryName = ""
    /**
     * Holds RANK_MOLD_READ (2) or RANK_MOLD_NEW (1) and is passed unchanged to both repository
     * calls.
     */
    private var rankMold = RANK_MOLD_READ
    /**
     * These three fields track server paging for a specific category; reloadFirstPage resets all
     * of them before each fresh load.
     */
    private var rankOffset = 0
    private var rankTotalNum = 0
    private var rankHasMore = true

    /**
     * Keeps the full board for the "all" category, while shownCount counts how many of its items
     * the adapter holds; loadMore grows shownCount by PAGE_LIMIT until it reaches allBooks.size.
     */
    private var allBooks: List<NovelBook> = emptyList()
    private var shownCount = 0

    /**
     * Stops loadMore from asking for another server page while one is in flight; pageJob holds
     * that request so that a new load can cancel it.
     */
    private var isLoading = false
    private var pageJob: Job? = null
    private lateinit var progressSim: ProgressSimulator
    private lateinit var adapter: BookGridAdapter

    companion object {
        private const val PAGE_LIMIT = 20
        private const val CATEGORY_ALL = "all"
        private const val RANK_MOLD_READ = 2
        private const val RANK_MOLD_NEW = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentYangshiBookstoreBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressSim = ProgressSimulator(binding.progressBar, binding.tvLoadPercent)

        adapter = BookGridAdapter(
            onClick = { book -> (requireActivity() as YangshiActivity).goDetail(book) },
            onLongClick = { },
        )
        // Three books per row.
        binding.rvBooks.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.rvBooks.adapter = adapter
        binding.rvBooks.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can reach the end, so upward or zero moves are ignored.
                if (dy <= 0) return
                val lm = rv.layoutManager as? GridLayoutManager ?: return
                // Fires when the last visible position is within two of the end; with 20 items,
                // that happens once position 18 is visible.
                if (lm.findLastVisibleItemPosition() >= lm.itemCount - 2) loadMore()
            }
        })

        binding.swipeRefresh.setOnRefreshListener { reloadFirstPage() }

        initChannels()
    }

    /** 初始化频道（男生/女生）并加载首页。 */
    private fun initChannels() {
        channels.clear()
        channels.add(CateTab("男生", "1"))
        channels.add(CateTab("女生", "2"))
        // Keeps an already set channel; otherwise it defaults to the tab whose value is "1".
        if (currentChannel == null) currentChannel = channels.firstOrNull { it.value == "1" }
        renderChannels()
        renderRankMolds()
        renderCategories()
        reloadFirstPage()
    }

    /**
     * Maps the channel value to the gender code passed to the repository: "2" gives 0, and "1" or
     * no channel gives 1.
     */
    private fun currentGender(): Int = if (currentChannel?.value == "2") 0 else 1

    private fun renderChannels() {
        binding.llChannels.removeAllViews()
        val gap = dp(12)
        channels.forEach { tab ->
            val selected = tab.value == currentChannel?.value
            val tv = TextView(requireContext()).apply {
                text = tab.name
                textSize = 15f
                setPadding(dp(10), dp(4), dp(10), dp(4))
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (selected) R.color.primary else R.color.text_secondary,
                    ),
                )
                typeface = Typeface.DEFAULT_BOLD
                // Switching channel resets the category to "all", because the category list is
                // built per gender. It then redraws the rank and category rows and reloads.
                setOnClickListener {
                    currentChannel = tab
                    // Only recolors the existing channel views instead of rebuilding the row.
                    highlightChannel(this)
                    currentCategoryId = CATEGORY_ALL
                    renderRankMolds()
                    renderCategories()
                    reloadFirstPage()
                }
            }
            binding.llChannels.addView(tv, chipLp(gap))
        }
    }

    /**
     * Compares views by identity, so only the clicked view gets the primary color; children that
     * are not TextViews are skipped.
     */
    private fun highlightChannel(selected: TextView) {
        for (i in 0 until binding.llChannels.childCount) {
            (binding.llChannels.getChildAt(i) as? TextView)?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (binding.llChannels.getChildAt(i) === selected) R.color.primary else R.color.text_secondary,
                ),
            )
        }
    }

    private fun renderRankMolds() {
        binding.llRankMolds.removeAllViews()
        val gap = dp(8)
        val cNormal = ContextCompat.getColor(requireContext(), R.color.text_primary)
        val cSelected = ContextCompat.getColor(requireContext(), R.color.on_primary)
        // Lists the read board first, then the new-book board.
        listOf(RANK_MOLD_READ to "阅读榜", RANK_MOLD_NEW to "新书榜").forEach { (value, name) ->
            val selected = value == rankMold
            val chip = TextView(requireContext()).apply {
                text = name
                textSize = 13f
                setPadding(dp(14), dp(3), dp(14), dp(3))
                setTextColor(if (selected) cSelected else cNormal)
                setBackgroundResource(
                    if (selected) R.drawable.bg_button_primary else R.drawable.bg_category_chip,
                )
                setOnClickListener {
                    // Clicking the already selected rank does nothing, so no reload is started.
                    if (value == rankMold) return@setOnClickListener
                    rankMold = value
                    // Rebuilds the row rather than recoloring it, so every chip gets its new
                    // background and text color.
                    renderRankMolds()
                    reloadFirstPage()
                }
            }
            binding.llRankMolds.addView(chip, chipLp(gap))
        }
    }

    private fun renderCategories() {
        binding.llCategories.removeAllViews()
        val gap = dp(8)
        val cNormal = ContextCompat.getColor(requireContext(), R.color.text_primary)
        val cSelected = ContextCompat.getColor(requireContext(), R.color.on_primary)
        // The "all" entry is always put in front of the gender's categories.
        val categories = listOf(CATEGORY_ALL to "全部") + PuaCipher.rankCategories(currentGender())
        // Resolves the name for the current id. If the id is not in the list, as with the initial
        // empty id, the first entry's id and name are adopted instead.
        currentCategoryName = categories.firstOrNull { it.first == currentCategoryId }?.second
            ?: categories.firstOrNull()?.also { currentCategoryId = it.first }?.second.orEmpty()
        categories.forEach { (id, name) ->
            val selected = id == currentCategoryId
            val chip = TextView(requireContext()).apply {
                text = name
                textSize = 13f
                setPadding(dp(14), dp(3), dp(14), dp(3))
                setTextColor(if (selected) cSelected else cNormal)
                setBackgroundResource(
                    if (selected) R.drawable.bg_button_primary else R.drawable.bg_category_chip,
                )
                setOnClickListener {
                    if (id == currentCategoryId) return@setOnClickListener
                    currentCategoryId = id
                    currentCategoryName = name
                    renderCategories()
                    reloadFirstPage()
                }
            }
            binding.llCategories.addView(chip, chipLp(gap))
        }
    }

    private fun reloadFirstPage() {
        // Resets server paging so the first request starts at offset 0.
        rankOffset = 0
        rankTotalNum = 0
        rankHasMore = true
        loadPage(append = false)
    }

    private fun loadMore() {
        // For "all", the full list is already in memory, so more items are sliced from allBooks
        // without a request. With 45 books and 20 shown, the next call appends items 20 to 39 and
        // sets shownCount to 40.
        if (currentCategoryId == CATEGORY_ALL) {
            if (shownCount < allBooks.size) {
                val next = shownCount
                shownCount = min(shownCount + PAGE_LIMIT, allBooks.size)
                adapter.append(allBooks.subList(next, shownCount))
            }
        } else if (rankHasMore && !isLoading) {
            loadPage(append = true)
        }
    }

    private fun loadPage(append: Boolean) {
        // Cancelling the previous job first keeps a late response from an older selection from
        // overwriting the new list.
        pageJob?.cancel()
        progressSim.start()
        // Clears the swipe spinner at once; only progressSim is started for this load.
        binding.swipeRefresh.isRefreshing = false
        isLoading = true
        pageJob = lifecycleScope.launch {
            try {
                if (currentCategoryId == CATEGORY_ALL) {
                    val books = NovelRepo.rankCategoryBoard(currentGender(), rankMold)
                    // The fragment or its view may be gone by the time the request returns, and in
                    // that case the result is dropped.
                    if (!isAdded || _binding == null) return@launch
                    allBooks = books
                    // Only the first PAGE_LIMIT books are submitted; the rest wait in allBooks for
                    // loadMore.
                    shownCount = min(PAGE_LIMIT, books.size)
                    adapter.submit(books.take(shownCount))
                    binding.rvBooks.scrollToPosition(0)
                    rankHasMore = shownCount < books.size
                    showBooksState(books.isEmpty(), "暂未加载到书籍")
                } else {
                    val page = NovelRepo.fetchRankBoardPage(currentCategoryId, currentGender(), rankMold, rankOffset, PAGE_LIMIT)
                    if (!isAdded || _binding == null) return@launch
                    // Appending keeps the scroll position, while a fresh submit scrolls back to
                    // the top.
                    if (append) adapter.append(page.books) else adapter.submit(page.books).also { binding.rvBooks.scrollToPosition(0) }
                    rankOffset += page.books.size
                    rankTotalNum = page.totalNum
                    // More pages remain while the accumulated offset is below the server total;
                    // offset 40 against a total of 45 allows one more request.
                    rankHasMore = rankOffset < rankTotalNum
                    // An empty appended page does not hide the grid, since the earlier items are
                    // still shown.
                    showBooksState(page.books.isEmpty() && !append, "暂未加载到书籍")
                }
            } catch (e: Exception) {
                // Rethrows cancellation, so a replaced or destroyed load ends quietly instead of
                // showing an error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                binding.rvBooks.isGone = true
                binding.layoutEmpty.isVisible = true
                binding.tvEmpty.text = "加载失败：${e.message}"
            } finally {
                // Skips the cleanup when the job was cancelled or the view is gone.
                if (isActive && _binding != null) {
                    progressSim.stop()
                    binding.swipeRefresh.isRefreshing = false
                    isLoading = false
                }
            }
        }
    }

    /**
     * Switches between the grid and the empty layout; the message is set only when the list is
     * empty.
     */
    private fun showBooksState(empty: Boolean, emptyMsg: String) {
        if (empty) binding.tvEmpty.text = emptyMsg
        binding.rvBooks.isGone = empty
        binding.layoutEmpty.isVisible = empty
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the progress helper and the pending request before the binding is cleared.
        progressSim.cancel()
        pageJob?.cancel()
        _binding = null
    }

    /**
     * Converts dp to pixels using the screen density and truncates the result; 12 at density 2.75
     * gives 33.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** 横向 Chip 排列间距。 */
    private fun chipLp(marginPx: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { marginEnd = marginPx }
}
