/*
 * A TV screen with a category list on the left and a channel fragment in channel_container on the
 * right. Three sources share the list and are picked by buttons: built-in categories loaded at
 * start, and external and aggregated groups loaded only the first time their source is chosen.
 * currentSource decides which cached category list every method reads, and switchToCategory turns
 * a list position into a new TvMiguChannelFragment. Loads run in lifecycleScope, and per-source
 * flags stop a second load from starting and drive the percentage indicator. onKeyDown moves D-pad
 * focus between the list and the channel grid, and limits how fast up/down can be repeated in the
 * list.
 */
package com.evdanex.video.ui.migu

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityTvMiguBinding
import com.evdanex.video.ui.migu.adapter.TvMiguCategoryAdapter
import com.evdanex.video.ui.migu.model.MiguExternalGroup
import com.evdanex.video.ui.migu.repository.MiguRepository
import kotlinx.coroutines.launch

class TvMiguActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTvMiguBinding
    private lateinit var categoryAdapter: TvMiguCategoryAdapter
    private lateinit var repository: MiguRepository
    /**
     * Position in currentSourceCategories() of the shown category, or -1 after the content is
     * cleared; the left key uses it to return focus to the list.
     */
    private var currentCategoryIndex = 0
    /**
     * Built-in categories as (display name, category id) pairs; both parts go to the channel
     * fragment.
     */
    private var allCategories: List<Pair<String, String>> = emptyList()

    /** 当前源: 0=内置分类, 1=更多分类(外部), 2=聚合源 */
    private var currentSource = 0

    /** 标记正在加载外部频道 */
    private var isLoadingExternal = false

    /** 标记正在加载聚合源 */
    private var isLoadingAggregated = false

    /** 外部频道分组 */
    private var externalGroups: List<MiguExternalGroup> = emptyList()
    /**
     * Derived from externalGroups as name to "EXTERNAL_" + name, so group "News" becomes ("News",
     * "EXTERNAL_News"); two groups with the same name give the same id.
     */
    private var externalCategories: List<Pair<String, String>> = emptyList()

    /** 聚合源分组 */
    private var aggregatedGroups: List<MiguExternalGroup> = emptyList()
    /**
     * Built like externalCategories, but with the "AGGREGATED_" prefix.
     */
    private var aggregatedCategories: List<Pair<String, String>> = emptyList()

    /** 分类切换防抖 */
    private val debounceHandler = Handler(Looper.getMainLooper())
    /**
     * The only pending debounced switch, kept so that a newer call or onDestroy can cancel it.
     */
    private var debounceRunnable: Runnable? = null
    private val DEBOUNCE_DELAY_MS = 300L

    /** 焦点防抖 */
    private var lastSwitchTime = 0L
    /**
     * Up/down presses in the category list closer together than this are consumed in onKeyDown.
     */
    private val MIN_SWITCH_INTERVAL_MS = 500L

    /**
     * setupCategoryList runs before loadAllCategories so the LinearLayoutManager exists before any
     * adapter is applied; focusCategoryItem relies on that cast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvMiguBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        setupSourceSwitcher()
        repository = MiguRepository(this)
        setupCategoryList()
        loadAllCategories()
    }

    // ── 源切换 ──────────────────────────────────────────────────

    private fun setupSourceSwitcher() {
        binding.btnSourceMigu.setOnClickListener { switchSource(0) }
        binding.btnSourceExternal.setOnClickListener { switchSource(1) }
        binding.btnSourceAggregated.setOnClickListener { switchSource(2) }

        updateSourceButtons()
    }

    /**
     * A button's position in the list equals its source number (0, 1, 2), so only the button whose
     * index matches currentSource gets the active colour.
     */
    private fun updateSourceButtons() {
        val normalColor = androidx.core.content.ContextCompat.getColor(this, R.color.tv_text_primary)
        val activeColor = androidx.core.content.ContextCompat.getColor(this, R.color.tv_primary)
        val buttons = listOf(binding.btnSourceMigu, binding.btnSourceExternal, binding.btnSourceAggregated)
        buttons.forEachIndexed { i, btn ->
            btn.setTextColor(if (i == currentSource) activeColor else normalColor)
        }
    }

    /**
     * Choosing the current source again does nothing. Sources 1 and 2 use their cached groups if
     * present; otherwise the screen is cleared and a load starts unless one is already running,
     * and that load fills in the list when it ends if the source is still selected. An empty or
     * failed earlier load leaves the groups empty, so choosing the source again starts a new load.
     */
    private fun switchSource(index: Int) {
        if (index == currentSource) return
        currentSource = index
        updateSourceButtons()

        // 更新 loading 数字显示状态
        updateLoadingIndicatorVisibility()

        when (index) {
            1 -> {
                if (externalGroups.isNotEmpty()) {
                    applyCurrentSourceCategories()
                } else {
                    clearCurrentSourceContent()
                    if (!isLoadingExternal) {
                        loadExternalChannelsAsync()
                    }
                }
            }

            2 -> {
                if (aggregatedGroups.isNotEmpty()) {
                    applyCurrentSourceCategories()
                } else {
                    clearCurrentSourceContent()
                    if (!isLoadingAggregated) {
                        loadAggregatedChannelsAsync()
                    }
                }
            }

            else -> { applyCurrentSourceCategories() }
        }
    }

    /**
     * Installs an empty adapter and removes the channel fragment, so the previous source's
     * channels do not stay on screen while the new source loads.
     */
    private fun clearCurrentSourceContent() {
        categoryAdapter = TvMiguCategoryAdapter(emptyList()) { index ->
            switchToCategory(index)
        }
        binding.rvCategories.adapter = categoryAdapter
        currentCategoryIndex = -1
        supportFragmentManager.findFragmentById(R.id.channel_container)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * 获取当前源的分类列表
     */
    private fun currentSourceCategories(): List<Pair<String, String>> {
        return when (currentSource) {
            1 -> externalCategories
            2 -> aggregatedCategories
            else -> allCategories
        }
    }

    /**
     * 应用当前源的分类到 UI
     */
    private fun applyCurrentSourceCategories() {
        // An empty list clears the screen. Otherwise a new adapter is installed and the first
        // category is opened straight away, so the current index always resets to 0 when the
        // source changes.
        val categories = currentSourceCategories()
        if (categories.isEmpty()) {
            clearCurrentSourceContent()
            return
        }

        currentCategoryIndex = 0
        categoryAdapter = TvMiguCategoryAdapter(categories) { index ->
            switchToCategory(index)
        }
        binding.rvCategories.adapter = categoryAdapter
        switchToCategory(0)
    }

    // ── 分类列表 ────────────────────────────────────────────────

    private fun setupCategoryList() {
        // Starts with an empty list; every adapter made later gets the same click handler, which
        // goes through switchToCategory.
        categoryAdapter = TvMiguCategoryAdapter(emptyList()) { index ->
            switchToCategory(index)
        }
        binding.rvCategories.layoutManager = LinearLayoutManager(this)
        binding.rvCategories.adapter = categoryAdapter
    }

    /**
     * 只加载官方分类，更多分类按需加载
     */
    private fun loadAllCategories() {
        // On failure only a warning and toast are shown; allCategories stays empty, and choosing
        // source 0 later shows an empty list.
        lifecycleScope.launch {
            val categories = mutableListOf<Pair<String, String>>()

            val result = repository.getCategories()
            if (result.isSuccess) {
                categories.addAll(result.getOrThrow())
            }
            result.exceptionOrNull()?.let {
                Log.w("TvMiguActivity", "官方分类加载失败: ${it.message}")
                Toast.makeText(this@TvMiguActivity, "加载分类失败: ${it.message}", Toast.LENGTH_LONG).show()
            }

            // Nothing was loaded, so the list is left as it is and the content is not applied.
            if (categories.isEmpty()) {
                Toast.makeText(this@TvMiguActivity, "未获取到任何频道分类", Toast.LENGTH_SHORT).show()
                return@launch
            }

            allCategories = categories

            // The user may have switched to another source while this loaded; the data is cached
            // but applied only if source 0 is still selected.
            if (currentSource == 0) {
                applyCurrentSourceCategories()
            }
        }
    }

    /**
     * 根据当前源更新 loading 指示器的可见性
     * 只有切换到"更多分类"或"聚合源"时才显示数字
     */
    private fun updateLoadingIndicatorVisibility() {
        // For example, with source 1 selected while only the aggregated load runs, the indicator
        // is hidden.
        val showLoading = (currentSource == 1 && isLoadingExternal) ||
                          (currentSource == 2 && isLoadingAggregated)
        binding.loadingIndicator.visibility = if (showLoading) View.VISIBLE else View.GONE
    }

    /**
     * 异步加载外部频道
     *
     * 在 lifecycleScope.launch 中发起协程，通过 callback 传递百分比。
     * 回调中将百分比显示到 binding.loadingProgressText。
     */
    private fun loadExternalChannelsAsync() {
        // The flag is set before the coroutine starts, so a repeat switchSource(1) during the load
        // does not start a second one.
        isLoadingExternal = true
        updateLoadingIndicatorVisibility()
        // Resets the text left over from an earlier load before the first progress callback
        // arrives.
        binding.loadingProgressText.text = "0%"
        Toast.makeText(this, "正在加载更多外部频道...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            try {
                // Progress is posted to the UI thread and shown only while source 1 is selected,
                // because the indicator is shared with the aggregated load.
                val result = repository.getExternalChannelGroups { percent ->
                    runOnUiThread {
                        if (currentSource == 1) {
                            binding.loadingProgressText.text = "$percent%"
                        }
                    }
                }
                if (result.isSuccess) {
                    externalGroups = result.getOrThrow()
                    externalCategories = externalGroups.map { group ->
                        group.name to "EXTERNAL_${group.name}"
                    }
                    // With no groups, nothing is applied and the screen stays cleared; the groups
                    // are still empty, so choosing source 1 again reloads.
                    if (externalGroups.isEmpty()) {
                        Toast.makeText(this@TvMiguActivity, "更多外部频道加载完成", Toast.LENGTH_SHORT).show()
                    } else {
                        // Applies only if source 1 is still selected; if not, the groups wait in
                        // the cache for the next switchSource(1).
                        if (currentSource == 1) {
                            applyCurrentSourceCategories()
                        }
                        Toast.makeText(this@TvMiguActivity, "更多外部频道加载完成", Toast.LENGTH_SHORT).show()
                    }
                }
                // A failed Result is reported here, as a thrown exception is reported in the catch
                // below; both end in the same finally.
                result.exceptionOrNull()?.let {
                    Log.w("TvMiguActivity", "外部频道加载失败: ${it.message}")
                    runOnUiThread {
                        Toast.makeText(this@TvMiguActivity, "外部频道加载失败: ${it.message}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("TvMiguActivity", "加载外部频道异常", e)
                runOnUiThread {
                    Toast.makeText(this@TvMiguActivity, "外部频道加载失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs on success, on failure and on an exception, so the flag never stays set and
                // a later switch can retry.
                isLoadingExternal = false
                updateLoadingIndicatorVisibility()
            }
        }
    }

    /**
     * 异步加载聚合源
     *
     * 在 lifecycleScope.launch 中发起协程，通过 callback 传递百分比。
     * 回调中将百分比显示到 binding.loadingProgressText（loading 图标下方）。
     */
    private fun loadAggregatedChannelsAsync() {
        // Same flow as loadExternalChannelsAsync, using isLoadingAggregated, source 2 and the
        // "AGGREGATED_" prefix.
        isLoadingAggregated = true
        updateLoadingIndicatorVisibility()
        binding.loadingProgressText.text = "0%"
        Toast.makeText(this, "正在加载聚合源...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            try {
                val result = repository.getAggregatedChannelGroups { percent ->
                    runOnUiThread {
                        if (currentSource == 2) {
                            binding.loadingProgressText.text = "$percent%"
                        }
                    }
                }
                if (result.isSuccess) {
                    aggregatedGroups = result.getOrThrow()
                    aggregatedCategories = aggregatedGroups.map { group ->
                        group.name to "AGGREGATED_${group.name}"
                    }
                    // With no groups the screen stays cleared, and choosing source 2 again
                    // reloads.
                    if (aggregatedGroups.isEmpty()) {
                        Toast.makeText(this@TvMiguActivity, "聚合源加载完成", Toast.LENGTH_SHORT).show()
                    } else {
                        if (currentSource == 2) {
                            applyCurrentSourceCategories()
                        }
                        Toast.makeText(this@TvMiguActivity, "聚合源加载完成", Toast.LENGTH_SHORT).show()
                    }
                }
                result.exceptionOrNull()?.let {
                    Log.w("TvMiguActivity", "聚合源加载失败: ${it.message}")
                    runOnUiThread {
                        Toast.makeText(this@TvMiguActivity, "聚合源加载失败: ${it.message}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("TvMiguActivity", "加载聚合源异常", e)
                runOnUiThread {
                    Toast.makeText(this@TvMiguActivity, "聚合源加载失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                isLoadingAggregated = false
                updateLoadingIndicatorVisibility()
            }
        }
    }

    /**
     * The bounds check ignores -1 and positions that are no longer valid after a source change.
     * Ids with either prefix mark the category as external, so ("News", "EXTERNAL_News") opens the
     * fragment with isExternal = true. commitAllowingStateLoss lets a coroutine that finishes
     * after the state was saved still replace the fragment.
     */
    private fun switchToCategory(index: Int) {
        val categories = currentSourceCategories()
        if (index < 0 || index >= categories.size) return
        currentCategoryIndex = index
        val (categoryName, categoryId) = categories[index]
        val isExternal = categoryId.startsWith("EXTERNAL_") || categoryId.startsWith("AGGREGATED_")

        val fragment = TvMiguChannelFragment.newInstance(categoryName, categoryId, isExternal)
        supportFragmentManager.beginTransaction()
            .replace(R.id.channel_container, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Each call cancels the pending one, so three calls within 300 ms open only the last index.
     * The source is captured now, and the delayed switch is dropped if the source changed during
     * the wait, because the index would point into another list.
     */
    fun debounceSwitchToCategory(index: Int) {
        debounceRunnable?.let { debounceHandler.removeCallbacks(it) }
        val capturedSource = currentSource
        debounceRunnable = Runnable {
            if (currentSource != capturedSource) return@Runnable
            switchToCategory(index)
        }
        debounceHandler.postDelayed(debounceRunnable!!, DEBOUNCE_DELAY_MS)
    }

    /**
     * Returning true consumes the key; returning false lets the default focus search move focus.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val focused = currentFocus
        val categoryList = binding.rvCategories

        val isInCategoryList = isViewInHierarchy(focused, categoryList)
        // For example, presses at 1000 ms and 1300 ms: 300 < 500, so the second press is consumed.
        // Otherwise the time is stored and false lets the list move focus as usual.
        if (isInCategoryList && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastSwitchTime < MIN_SWITCH_INTERVAL_MS) return true
            lastSwitchTime = now
            return false
        }

        return when (keyCode) {
            // Right moves focus only from the category list, and only once the grid has laid-out
            // children; the first laid-out child gets focus.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val fragment = supportFragmentManager.findFragmentById(R.id.channel_container)
                if (fragment is TvMiguChannelFragment) {
                    val recyclerView = fragment.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
                    if (recyclerView != null && isInCategoryList && recyclerView.childCount > 0) {
                        val firstChild = recyclerView.getChildAt(0)
                        firstChild?.requestFocus()
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }

            // Left leaves the grid only from its first column: with spanCount 4, position 8 (8 % 4
            // == 0) jumps to the current category, while position 9 returns false so focus moves
            // inside the grid. Without a GridLayoutManager it always returns false. If focus is
            // outside the grid, or no channel fragment is shown, focus goes back to the category
            // list.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val fragment = supportFragmentManager.findFragmentById(R.id.channel_container)
                if (fragment is TvMiguChannelFragment) {
                    val recyclerView = fragment.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
                    if (recyclerView != null && isViewInHierarchy(focused, recyclerView)) {
                        val focusedChild = recyclerView.focusedChild
                        if (focusedChild != null) {
                            val pos = recyclerView.getChildAdapterPosition(focusedChild)
                            val layoutManager = recyclerView.layoutManager
                            if (layoutManager is androidx.recyclerview.widget.GridLayoutManager) {
                                val spanCount = layoutManager.spanCount
                                if (pos != RecyclerView.NO_POSITION && pos % spanCount == 0) {
                                    focusCategoryItem(currentCategoryIndex)
                                    return true
                                }
                            }
                        }
                        false
                    } else {
                        focusCategoryItem(currentCategoryIndex)
                        true
                    }
                } else {
                    focusCategoryItem(currentCategoryIndex)
                    true
                }
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Walks up the parent chain from child; a view counts as inside itself. The walk stops at the
     * first parent that is not a View.
     */
    private fun isViewInHierarchy(child: View?, parent: View?): Boolean {
        if (child == null || parent == null) return false
        var current: View? = child
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Scrolls the item to the top first so that it gets laid out. If its holder is not ready yet,
     * the focus request is posted to run after the next layout pass.
     */
    private fun focusCategoryItem(index: Int) {
        val layoutManager = binding.rvCategories.layoutManager as? LinearLayoutManager
        layoutManager?.scrollToPositionWithOffset(index, 0)
        val visibleHolder = binding.rvCategories.findViewHolderForAdapterPosition(index)
        if (visibleHolder?.itemView != null) {
            visibleHolder.itemView.requestFocus()
            return
        }
        // 目标项尚未布局时，等布局完成后再请求焦点
        binding.rvCategories.post {
            val holder = binding.rvCategories.findViewHolderForAdapterPosition(index)
            holder?.itemView?.requestFocus()
        }
    }

    /**
     * Removes a pending debounced switch so it cannot replace the fragment after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        debounceRunnable?.let { debounceHandler.removeCallbacks(it) }
    }
}
