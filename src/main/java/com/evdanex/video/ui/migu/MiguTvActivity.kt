/*
 * Shows live channel categories in a tabbed ViewPager and lets the user switch between three
 * sources with segment buttons. onCreate wires the toolbar, the buttons and the pager, then loads
 * source 0's categories from MiguRepository in lifecycleScope. Sources 1 and 2 are fetched only
 * when first selected. Their results are cached in fields and pushed into the pager adapter only
 * while that source is selected. currentSource, the two loading flags and loadingCompleteSource
 * together decide whether the progress container shows, so every switch and every load end
 * recomputes it.
 */
package com.evdanex.video.ui.migu

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityMiguTvBinding
import com.evdanex.video.ui.migu.model.MiguExternalGroup
import com.evdanex.video.ui.migu.repository.MiguRepository
import com.evdanex.video.utils.OrientationUtils
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch

class MiguTvActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMiguTvBinding
    private lateinit var pagerAdapter: MiguTvPagerAdapter
    private lateinit var repository: MiguRepository

    // 0 = 咪咕直播, 1 = 更多外部频道, 2 = 聚合源
    private var currentSource = 0

    // 全量分类（完整频道）
    private var allCategories: List<Pair<String, String>> = emptyList()
    // 外部频道分类数据
    private var externalGroups: List<MiguExternalGroup> = emptyList()
    /**
     * Built from the same groups.map pass as externalGroups, so index i here matches index i there
     * when both go to the adapter.
     */
    private var externalCategories: List<Pair<String, String>> = emptyList()
    /**
     * True from the start of loadExternalChannelsAsync until its finally block. switchSource
     * checks it so that re-selecting source 1 during a load does not start a second fetch.
     */
    private var isLoadingExternal = false

    // 聚合源频道分类数据
    private var aggregatedGroups: List<MiguExternalGroup> = emptyList()
    /**
     * Filled in the same order as aggregatedGroups, with keys prefixed "AGGREGATED_".
     */
    private var aggregatedCategories: List<Pair<String, String>> = emptyList()
    /**
     * Guards against concurrent aggregated fetches the same way isLoadingExternal does for source
     * 1.
     */
    private var isLoadingAggregated = false

    // 加载完成图标当前显示的源 (-1=无, 1=外部, 2=聚合)
    private var loadingCompleteSource = -1

    /**
     * Order matters: binding must be set before any setup call touches views, and repository must
     * exist before loadCategories. The source buttons can only fire after onCreate returns, by
     * which point setupViewPager has initialised the lateinit pagerAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 平板支持横竖屏切换
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivityMiguTvBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = MiguRepository(this)

        setupToolbar()
        setupSourceSwitcher()
        setupViewPager()
        loadCategories()
    }

    private fun setupToolbar() {
        binding.btnClose.setOnClickListener {
            finish()
        }
        binding.btnSettings.setOnClickListener {
            startActivity(android.content.Intent(this, com.evdanex.video.ui.migu.settings.MiguTvSettingsActivity::class.java))
        }
    }

    private fun setupSourceSwitcher() {
        binding.btnSourceMigu.setOnClickListener {
            switchSource(0)
        }
        binding.btnSourceExternal.setOnClickListener {
            switchSource(1)
        }
        binding.btnSourceAggregated.setOnClickListener {
            switchSource(2)
        }
        // Paints the initial state; with currentSource still 0, the first button shows as
        // selected.
        updateSourceButtons()
    }

    private fun updateSourceButtons() {
        val buttons = listOf(
            binding.btnSourceMigu,
            binding.btnSourceExternal,
            binding.btnSourceAggregated
        )
        // List order must match the source numbers 0, 1 and 2 used by switchSource.
        buttons.forEachIndexed { index, btn ->
            if (index == currentSource) {
                btn.setBackgroundResource(R.drawable.bg_segment_selected)
                btn.setTextColor(getColor(R.color.white))
            } else {
                btn.setBackgroundResource(R.drawable.bg_segment_unselected)
                btn.setTextColor(getColor(R.color.text_secondary))
            }
        }
    }

    /**
     * 切换数据源
     */
    private fun switchSource(index: Int) {
        // Re-tapping the selected button does nothing, so it neither reloads nor rebuilds the
        // tabs.
        if (index == currentSource) return

        currentSource = index
        updateSourceButtons()
        // Runs before any load starts. Switching away from a loading source hides the container,
        // and switching back shows it again because the loading flag is still true.
        updateLoadingIndicatorVisibility()

        when (index) {
            1 -> {
                // Three cases. If nothing is cached and no load is running, clear the pages and
                // fetch. If data is cached, show it. Otherwise a load is already running, so clear
                // the pages and let its success handler fill them. An empty or failed result
                // leaves the groups empty, so the next switch here fetches again.
                if (externalGroups.isEmpty() && !isLoadingExternal) {
                    pagerAdapter.updateCategories(emptyList(), emptyList())
                    refreshTabTitles()
                    loadExternalChannelsAsync()
                } else if (externalGroups.isNotEmpty()) {
                    applyCurrentSource()
                } else {
                    pagerAdapter.updateCategories(emptyList(), emptyList())
                    refreshTabTitles()
                }
            }
            2 -> {
                // 聚合源
                if (aggregatedGroups.isEmpty() && !isLoadingAggregated) {
                    pagerAdapter.updateCategories(emptyList(), emptyList())
                    refreshTabTitles()
                    loadAggregatedChannelsAsync()
                } else if (aggregatedGroups.isNotEmpty()) {
                    applyCurrentSource()
                } else {
                    pagerAdapter.updateCategories(emptyList(), emptyList())
                    refreshTabTitles()
                }
            }
            else -> {
                // 咪咕直播 (source=0)
                applyCurrentSource()
            }
        }
    }

    /**
     * Migu categories carry no group list, so an empty one is passed. The pager jumps to page 0
     * without animation. This is skipped when there are no pages, since there is nothing to
     * select.
     */
    private fun applyCurrentSource() {
        when (currentSource) {
            1 -> {
                pagerAdapter.updateCategories(externalCategories, externalGroups)
            }
            2 -> {
                pagerAdapter.updateCategories(aggregatedCategories, aggregatedGroups)
            }
            else -> {
                pagerAdapter.updateCategories(allCategories, emptyList())
            }
        }
        // Tab text is read from getPageTitle, so titles must be rebuilt after the adapter's lists
        // change.
        refreshTabTitles()
        if (pagerAdapter.itemCount > 0) {
            binding.viewPager.setCurrentItem(0, false)
        }
    }

    private fun setupViewPager() {
        pagerAdapter = MiguTvPagerAdapter(this, emptyList(), emptyList())
        binding.viewPager.adapter = pagerAdapter

        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = pagerAdapter.getPageTitle(position)
        }.attach()
    }

    private fun loadCategories() {
        lifecycleScope.launch {
            val allCats = mutableListOf<Pair<String, String>>()

            // On failure, this logs and shows a toast, then also reaches the empty check below,
            // which shows a second toast. An empty success returns early and leaves allCategories
            // unchanged.
            val result = repository.getCategories()
            result.onSuccess { allCats.addAll(it) }
            result.onFailure {
                Log.w("MiguTvActivity", "官方分类加载失败: ${it.message}")
                Toast.makeText(this@MiguTvActivity, "加载分类失败: ${it.message}", Toast.LENGTH_LONG).show()
            }

            if (allCats.isEmpty()) {
                Toast.makeText(this@MiguTvActivity, "未获取到任何频道分类", Toast.LENGTH_SHORT).show()
                return@launch
            }

            allCategories = allCats

            // If the user has already switched away, the list stays cached and applyCurrentSource
            // shows it on the next switch back to 0.
            if (currentSource == 0) {
                applyCurrentSource()
            }
        }
    }

    /**
     * 异步加载外部频道
     */
    private fun loadExternalChannelsAsync() {
        // The flag is set before the visibility update, so the container shows, since switchSource
        // has already made source 1 current. The spinner, icon and text are then reset to 0%.
        isLoadingExternal = true
        updateLoadingIndicatorVisibility()
        binding.loadingIndicator.visibility = android.view.View.VISIBLE
        binding.loadingCompleteIcon.visibility = android.view.View.GONE
        binding.loadingProgressText.visibility = android.view.View.VISIBLE
        binding.loadingProgressText.text = "0%"

        Toast.makeText(this@MiguTvActivity, "正在加载更多外部频道...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            try {
                val result = repository.getExternalChannelGroups(
                    onProgress = { progress ->
                        runOnUiThread {
                            if (currentSource == 1) {
                                binding.loadingProgressText.text = "$progress%"
                            }
                        }
                    }
                )
                result.onSuccess { groups ->
                    externalGroups = groups
                    // A group named "News" becomes the pair ("News", "EXTERNAL_News").
                    externalCategories = groups.map { it.name to "EXTERNAL_${it.name}" }
                    // Every branch shows the same toast and calls showLoadingComplete. Only the
                    // selected-source branch refreshes the pager, and an empty result leaves the
                    // pages blank.
                    if (groups.isEmpty()) {
                        Toast.makeText(this@MiguTvActivity, "更多外部频道加载完成", Toast.LENGTH_SHORT).show()
                        showLoadingComplete(1)
                    } else if (currentSource == 1) {
                        applyCurrentSource()
                        Toast.makeText(this@MiguTvActivity, "更多外部频道加载完成", Toast.LENGTH_SHORT).show()
                        showLoadingComplete(1)
                    } else {
                        Toast.makeText(this@MiguTvActivity, "更多外部频道加载完成", Toast.LENGTH_SHORT).show()
                        showLoadingComplete(1)
                    }
                }
                // A failure is only logged. externalGroups stays empty, so selecting source 1
                // again retries.
                result.onFailure {
                    Log.w("MiguTvActivity", "外部频道加载失败: ${it.message}")
                }
            } catch (e: Exception) {
                Log.e("MiguTvActivity", "加载外部频道异常", e)
            } finally {
                // This runs after success, failure or an exception. On success,
                // showLoadingComplete has already set loadingCompleteSource, so the recompute
                // keeps the container visible with the done icon.
                isLoadingExternal = false
                updateLoadingIndicatorVisibility()
            }
        }
    }

    /**
     * 异步加载聚合源频道
     */
    private fun loadAggregatedChannelsAsync() {
        isLoadingAggregated = true
        updateLoadingIndicatorVisibility()
        binding.loadingIndicator.visibility = android.view.View.VISIBLE
        binding.loadingCompleteIcon.visibility = android.view.View.GONE
        binding.loadingProgressText.visibility = android.view.View.VISIBLE
        binding.loadingProgressText.text = "0%"

        Toast.makeText(this@MiguTvActivity, "正在加载聚合源...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            try {
                val result = repository.getAggregatedChannelGroups(
                    onProgress = { progress ->
                        runOnUiThread {
                            // This checks source 2, for the same reason the external load checks
                            // source 1.
                            if (currentSource == 2) {
                                binding.loadingProgressText.text = "$progress%"
                            }
                        }
                    }
                )
                result.onSuccess { groups ->
                    aggregatedGroups = groups
                    // A group named "News" becomes ("News", "AGGREGATED_News").
                    aggregatedCategories = groups.map { it.name to "AGGREGATED_${it.name}" }
                    if (groups.isEmpty()) {
                        Toast.makeText(this@MiguTvActivity, "聚合源加载完成", Toast.LENGTH_SHORT).show()
                        showLoadingComplete(2)
                    } else if (currentSource == 2) {
                        applyCurrentSource()
                        Toast.makeText(this@MiguTvActivity, "聚合源加载完成", Toast.LENGTH_SHORT).show()
                        showLoadingComplete(2)
                    } else {
                        Toast.makeText(this@MiguTvActivity, "聚合源加载完成", Toast.LENGTH_SHORT).show()
                        showLoadingComplete(2)
                    }
                }
                // The failure is only logged. aggregatedGroups stays empty, so the next switch to
                // source 2 fetches again.
                result.onFailure {
                    Log.w("MiguTvActivity", "聚合源加载失败: ${it.message}")
                }
            } catch (e: Exception) {
                Log.e("MiguTvActivity", "加载聚合源异常", e)
            } finally {
                isLoadingAggregated = false
                updateLoadingIndicatorVisibility()
            }
        }
    }

    private fun refreshTabTitles() {
        // Each call creates and attaches a new mediator, which builds the tabs from the adapter's
        // current item count and titles.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = pagerAdapter.getPageTitle(position)
        }.attach()
    }

    /**
     * 显示加载完成状态
     */
    private fun showLoadingComplete(sourceIndex: Int) {
        // If the user has moved to another source, no icon is shown. The recompute hides the
        // container, because currentSource no longer matches the loading source.
        if (currentSource != sourceIndex) {
            updateLoadingIndicatorVisibility()
            return
        }
        binding.loadingIndicator.visibility = android.view.View.GONE
        binding.loadingProgressText.visibility = android.view.View.GONE
        binding.loadingCompleteIcon.visibility = android.view.View.VISIBLE
        loadingCompleteSource = sourceIndex
        // After 2000 ms, the marker is cleared and visibility recomputed. This hides the container
        // unless a load for the then-current source is running.
        binding.loadingCompleteIcon.postDelayed({
            loadingCompleteSource = -1
            updateLoadingIndicatorVisibility()
        }, 2000)
    }

    /**
     * 根据当前源和加载状态切换加载指示器的显示
     */
    private fun updateLoadingIndicatorVisibility() {
        // The container shows only for the selected source. For example, with currentSource = 2
        // and only isLoadingExternal true, both conditions are false and the container is hidden.
        val isExternalSource = currentSource == 1 && isLoadingExternal
        val isAggregatedSource = currentSource == 2 && isLoadingAggregated
        // A value of -1 never equals a source index, but the >= 0 check makes the "no marker" case
        // explicit.
        val isCompleteForCurrent = loadingCompleteSource >= 0 && currentSource == loadingCompleteSource

        if (isExternalSource || isAggregatedSource) {
            binding.loadingIndicatorContainer.visibility = android.view.View.VISIBLE
        } else if (isCompleteForCurrent) {
            // Kept visible for the done icon that showLoadingComplete set, until its delayed reset
            // runs.
            binding.loadingIndicatorContainer.visibility = android.view.View.VISIBLE
        } else {
            binding.loadingIndicatorContainer.visibility = android.view.View.GONE
        }
    }
}
