/*
 * Shows radio station categories on three tabbed ViewPager2 pages, by country, by language and by
 * tag, and opens a category's station list when one is tapped. Each page's data, loading flag and
 * current view binding sit in three parallel arrays indexed by page number, and both the pager
 * adapter and the loader use them. Binding a page records its binding, draws the cached data and
 * starts a load if none has arrived yet. The load coroutine fills the data slot and then redraws
 * through whatever binding is current for that page at that moment. Pull-to-refresh calls the same
 * loader.
 */
package com.evdanex.video.ui.radio

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.databinding.ActivityBrowseBinding
import com.evdanex.video.databinding.FragmentRadioTabBinding
import com.evdanex.video.databinding.ItemCategoryBinding
import com.evdanex.video.utils.OrientationUtils
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch

/**
 * 分类浏览：按国家、语言、标签列出电台分类，点击进入 CategoryStationsActivity
 */
class BrowseActivity : AppCompatActivity() {

    /** 一个分类：显示名、传给 CategoryStationsActivity 的类型与值、电台数 */
    data class Category(val title: String, val type: String, val value: String, val count: Int)

    private lateinit var binding: ActivityBrowseBinding
    private lateinit var repository: RadioRepository

    private val pageTitles = listOf("国家", "语言", "标签")
    /**
     * Holds the data for each page. Null means the page has never loaded, and that is what
     * triggers the first load in onBindViewHolder. A failed load leaves the slot's previous value
     * unchanged, because the exception is thrown before the assignment happens.
     */
    private val pageData = arrayOfNulls<List<Category>>(3)
    /**
     * True while a load for that page is running. loadPage uses it to drop a second request for
     * the same page, and showPage uses it to decide whether to show the spinner and the empty
     * text.
     */
    private val pageLoading = BooleanArray(3)
    /**
     * Holds the binding that currently shows each page, or null if no holder is bound to it. The
     * loader draws its results through this slot, so it never writes into a view that was recycled
     * for another page.
     */
    private val pageBindings = arrayOfNulls<FragmentRadioTabBinding>(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        RadioPlayerBarHelper.bind(this)

        repository = RadioRepository(this)
        binding.btnBack.setOnClickListener { finish() }

        // Tab titles come from pageTitles by position. The pager, the tabs and the when in
        // loadPage therefore all assume the order country, language, tag.
        binding.viewPager.adapter = PagerAdapter()
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = pageTitles[position]
        }.attach()
    }

    /**
     * Loads one page's categories in the activity's lifecycle scope and then redraws the page.
     * While a swipe refresh is spinning, the centre progress bar stays hidden so only one
     * indicator shows.
     */
    private fun loadPage(page: Int) {
        if (pageLoading[page]) return
        pageLoading[page] = true
        pageBindings[page]?.let { b ->
            if (!b.swipeRefresh.isRefreshing) b.progressBar.visibility = View.VISIBLE
            b.tvEmpty.visibility = View.GONE
        }
        lifecycleScope.launch {
            var error: String? = null
            try {
                // Every source keeps only categories that have at least one station and a
                // non-blank key, because the key is what CategoryStationsActivity receives.
                // Countries are keyed by their ISO 3166-1 code but titled with the mapped Chinese
                // name.
                pageData[page] = when (page) {
                    0 -> repository.getCountries()
                        .filter { it.stationcount > 0 && it.iso_3166_1.isNotBlank() }
                        .map { Category(CountryNameMapper.toChinese(it.name), "country", it.iso_3166_1, it.stationcount) }
                    // Languages and tags use their name as both the display title and the value
                    // that is passed on.
                    1 -> repository.getLanguages()
                        .filter { it.stationcount > 0 && it.name.isNotBlank() }
                        .map { Category(it.name, "language", it.name, it.stationcount) }
                    else -> repository.getTags()
                        .filter { it.stationcount > 0 && it.name.isNotBlank() }
                        .map { Category(it.name, "tag", it.name, it.stationcount) }
                }
            } catch (e: Exception) {
                // Any failure keeps the old list and only sets the message shown when the list is
                // empty. So a failed refresh of a page that already loaded shows the old rows with
                // no message.
                error = "加载失败，下拉重试"
            } finally {
                // The flag is cleared in finally, so a failed or cancelled load never leaves the
                // page ignoring later requests.
                pageLoading[page] = false
            }
            // The binding is looked up again after the suspension, because the page may have been
            // recycled or rebound while loading. If no binding is current, the data waits in
            // pageData for the next bind.
            pageBindings[page]?.let { showPage(it, page, error) }
        }
    }

    /**
     * Draws a page from the shared state alone. It is called on bind with no error and after a
     * load with a possible error. For example, a failed load on a never-loaded page gives loading
     * false and an empty list, so the indicators stop and tvEmpty shows the error text.
     */
    private fun showPage(b: FragmentRadioTabBinding, page: Int, error: String? = null) {
        b.progressBar.visibility = if (pageLoading[page] && !b.swipeRefresh.isRefreshing) View.VISIBLE else View.GONE
        // The refresh indicator stops only once no load is running, so a page bound in the middle
        // of a load keeps spinning.
        if (!pageLoading[page]) b.swipeRefresh.isRefreshing = false
        val list = pageData[page].orEmpty()
        (b.recyclerView.adapter as CategoryAdapter).submit(list)
        if (list.isEmpty() && !pageLoading[page]) {
            b.tvEmpty.text = error ?: "暂无分类"
            b.tvEmpty.visibility = View.VISIBLE
        } else {
            b.tvEmpty.visibility = View.GONE
        }
    }

    /**
     * The type extra is one of "country", "language" or "tag". The value extra is the country code
     * or the language or tag name.
     */
    private fun openCategory(category: Category) {
        startActivity(
            Intent(this, CategoryStationsActivity::class.java)
                .putExtra(CategoryStationsActivity.EXTRA_TYPE, category.type)
                .putExtra(CategoryStationsActivity.EXTRA_VALUE, category.value)
                .putExtra(CategoryStationsActivity.EXTRA_TITLE, category.title)
        )
    }

    /** ViewPager2 的三页（国家 / 语言 / 标签），每页一个可下拉刷新的分类列表 */
    private inner class PagerAdapter : RecyclerView.Adapter<PagerAdapter.PageHolder>() {

        inner class PageHolder(val binding: FragmentRadioTabBinding) : RecyclerView.ViewHolder(binding.root)

        override fun getItemCount() = pageTitles.size

        /**
         * Each page gets its own CategoryAdapter, which showPage later gets back by casting the
         * recycler's adapter.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val b = FragmentRadioTabBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // ViewPager2 rejects pages that don't fill it, so the inflated root's layout params
            // are replaced with match_parent in both directions.
            b.root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            b.recyclerView.layoutManager = LinearLayoutManager(parent.context)
            b.recyclerView.adapter = CategoryAdapter { openCategory(it) }
            return PageHolder(b)
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            // A holder can be rebound to a different page. Any slot still pointing at this binding
            // is cleared first, so the old page's loader won't draw into it.
            pageBindings.indices.forEach { if (pageBindings[it] === holder.binding) pageBindings[it] = null }
            pageBindings[position] = holder.binding
            // The refresh listener captures this position, so a pull reloads the page the holder
            // now shows.
            holder.binding.swipeRefresh.setOnRefreshListener { loadPage(position) }
            showPage(holder.binding, position)
            // Only a page that has never loaded successfully starts a load here. Returning to a
            // loaded page just redraws the cached list.
            if (pageData[position] == null) loadPage(position)
        }
    }

    /**
     * Simple category list: submit replaces the whole list and redraws every row.
     */
    private class CategoryAdapter(
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.Holder>() {

        private var items: List<Category> = emptyList()

        class Holder(val binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root)

        fun submit(list: List<Category>) {
            items = list
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.binding.tvName.text = item.title
            holder.binding.tvCount.text = "${item.count} 个电台"
            // The listener is set again on every bind, so a recycled row opens the category it now
            // shows.
            holder.binding.root.setOnClickListener { onClick(item) }
        }
    }
}
