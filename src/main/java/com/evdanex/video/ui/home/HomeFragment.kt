/*
 * Builds the home screen from a HomeViewModel: it observes LiveData for the loading state, errors,
 * categories, the banner and three grids (recommended, hot, news), and requests the first load
 * once the view exists. Each grid's full list is kept as it arrives and cut to columns × rows,
 * using column counts read from integer resources. The cut is redone after a configuration change.
 * The isError flag is shared by the observers: it decides whether the refresh spinner runs and
 * whether content is shown or replaced by the error layout. Taps on items open the player, the
 * category filter or the news detail screen.
 */
package com.evdanex.video.ui.home

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.adapter.VodGridAdapter
import com.evdanex.video.data.model.Art
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.model.VodType
import com.evdanex.video.databinding.FragmentHomeBinding
import com.evdanex.video.ui.filter.FilterActivity
import com.evdanex.video.ui.news.NewsDetailActivity
import com.evdanex.video.ui.player.PlayerActivity
import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    private lateinit var viewModel: HomeViewModel
    private lateinit var recommendAdapter: VodGridAdapter
    private lateinit var hotAdapter: VodGridAdapter
    private lateinit var newsAdapter: NewsGridAdapter

    // 存储原始数据，用于横竖屏切换时重新截取
    private var rawRecommendList: List<Vod> = emptyList()
    /**
     * The untrimmed lists are kept so applyDisplayLimit can cut them again when the column counts
     * change.
     */
    private var rawHotList: List<Vod> = emptyList()
    private var rawNewsList: List<Art> = emptyList()

    /**
     * Set when an error is observed. It is cleared by pull-to-refresh and by a non-empty category
     * or recommend list. While it is true, the refresh spinner is forced off and showContent is
     * not called.
     */
    private var isError = false
    private var isLoading = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        // The adapters must exist before any observer calls applyDisplayLimit, or reading the
        // lateinit properties throws.
        initViews()
        observeData()
        // The first load passes false; only the pull-to-refresh path passes true.
        viewModel.loadData(false)
    }

    private fun initViews() {
        // 推荐列表
        recommendAdapter = VodGridAdapter { vod -> openPlayer(vod) }
        binding.rvRecommend.apply {
            // The column count comes from a resource, so it can differ by configuration qualifier,
            // for example orientation.
            val spanCount = resources.getInteger(R.integer.grid_span_recommend)
            layoutManager = GridLayoutManager(context, spanCount)
            adapter = recommendAdapter
        }

        // 热门列表
        hotAdapter = VodGridAdapter { vod -> openPlayer(vod) }
        binding.rvHot.apply {
            val spanCount = resources.getInteger(R.integer.grid_span_hot)
            layoutManager = GridLayoutManager(context, spanCount)
            adapter = hotAdapter
        }

        // 资讯列表
        newsAdapter = NewsGridAdapter { art -> openNewsDetail(art) }
        binding.rvNews.apply {
            val spanCount = resources.getInteger(R.integer.grid_span_news)
            layoutManager = GridLayoutManager(context, spanCount)
            adapter = newsAdapter
        }

        // 下拉刷新
        binding.refreshLayout.setOnRefreshListener {
            // The flag is cleared before reloading so the loading observer shows the spinner again
            // and can call showContent when loading ends.
            isError = false
            hideError()
            viewModel.loadData(true)
        }
    }

    private fun showError() {
        Log.d("HomeFragment", "showError called, isError=$isError")
        binding.errorLayout.visibility = View.VISIBLE
        binding.contentContainer.visibility = View.GONE
        binding.refreshLayout.isRefreshing = false
    }

    private fun hideError() {
        Log.d("HomeFragment", "hideError called")
        // Only the error layout is hidden here; contentContainer stays hidden until the next
        // showContent.
        binding.errorLayout.visibility = View.GONE
    }

    private fun showContent() {
        Log.d("HomeFragment", "showContent called, isError=$isError")
        binding.errorLayout.visibility = View.GONE
        binding.contentContainer.visibility = View.VISIBLE
    }

    private fun observeData() {
        // 加载状态
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            isLoading = loading
            Log.d("HomeFragment", "isLoading changed: loading=$loading, isError=$isError")
            // For example, if an error arrived first, a later loading=true leaves the spinner off
            // instead of spinning over the error layout.
            if (!isError) {
                binding.refreshLayout.isRefreshing = loading
            } else {
                // 发生错误时，确保停止刷新动画
                binding.refreshLayout.isRefreshing = false
            }
            // Content appears only when loading ends with no error. An error emitted afterwards
            // hides it again through showError.
            if (!loading && !isError) {
                showContent()
            }
        }

        // 错误信息
        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Log.d("HomeFragment", "error observed: $it")
                isError = true
                showError()
                Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            }
        }

        // 分类列表
        viewModel.types.observe(viewLifecycleOwner) { types ->
            setupCategoryNavigation(types)
            // A non-empty list clears the flag but does not show content itself; the next
            // loading=false does that.
            if (types.isNotEmpty()) {
                isError = false
            }
        }

        // 轮播图
        viewModel.bannerList.observe(viewLifecycleOwner) { list ->
            setupBanner(list)
        }

        // 推荐列表
        viewModel.recommendList.observe(viewLifecycleOwner) { list ->
            rawRecommendList = list
            // All three grids are resubmitted, not just this one, because the method trims every
            // list each time.
            applyDisplayLimit()
            if (list.isNotEmpty()) {
                isError = false
            }
        }

        // 热门列表
        viewModel.hotList.observe(viewLifecycleOwner) { list ->
            rawHotList = list
            // The hot list is trimmed with its own column count.
            applyDisplayLimit()
        }

        // 资讯列表
        viewModel.newsList.observe(viewLifecycleOwner) { list ->
            rawNewsList = list
            // News visibility is also decided inside applyDisplayLimit.
            applyDisplayLimit()
        }
    }

    /**
     * 根据当前列数应用显示数量限制
     * 推荐、热门：列数不少于4时显示4行，否则5行；资讯固定2行
     */
    private fun applyDisplayLimit() {
        // Reading the counts on every call means the limits always follow the current
        // configuration.
        val recommendSpanCount = resources.getInteger(R.integer.grid_span_recommend)
        val hotSpanCount = resources.getInteger(R.integer.grid_span_hot)
        val newsSpanCount = resources.getInteger(R.integer.grid_span_news)

        // Three columns give 5 rows, so 15 items; four columns give 4 rows, so 16 items. Wider
        // grids are kept to fewer rows.
        val recommendMaxRows = if (recommendSpanCount >= 4) 4 else 5
        val hotMaxRows = if (hotSpanCount >= 4) 4 else 5
        val newsMaxRows = 2

        val maxRecommend = recommendSpanCount * recommendMaxRows
        val maxHot = hotSpanCount * hotMaxRows
        // With 2 news columns, at most 4 items are shown. take returns the whole list when it is
        // shorter than the limit.
        val maxNews = newsSpanCount * newsMaxRows

        recommendAdapter.submitList(rawRecommendList.take(maxRecommend))
        hotAdapter.submitList(rawHotList.take(maxHot))
        newsAdapter.submitList(rawNewsList.take(maxNews))

        // 无资讯时隐藏资讯栏
        binding.newsContainer.visibility = if (rawNewsList.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun setupCategoryNavigation(types: List<VodType>) {
        // Clearing first keeps a repeated emission of the types from duplicating the chips.
        binding.categoryContainer.removeAllViews()

        types.forEach { type ->
            val chipView = LayoutInflater.from(context)
                .inflate(R.layout.item_category_chip, binding.categoryContainer, false) as TextView

            chipView.text = type.name
            chipView.setOnClickListener {
                val intent = Intent(context, FilterActivity::class.java)
                // FilterActivity receives the category through the "type_id" extra.
                intent.putExtra("type_id", type.id)
                startActivity(intent)
            }

            binding.categoryContainer.addView(chipView)
        }
    }

    private fun setupBanner(bannerList: List<Vod>) {
        // An empty list returns early and leaves any banner adapter that was set before in place.
        if (bannerList.isEmpty()) return

        binding.banner.apply {
            setAdapter(object : BannerAdapter<Vod, BannerViewHolder>(bannerList) {
                override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_banner, parent, false)
                    return BannerViewHolder(view)
                }

                override fun onBindView(holder: BannerViewHolder, data: Vod, position: Int, size: Int) {
                    val ivBanner = holder.itemView.findViewById<ImageView>(R.id.iv_banner)
                    val tvTitle = holder.itemView.findViewById<TextView>(R.id.tv_banner_title)
                    val tvSubtitle = holder.itemView.findViewById<TextView>(R.id.tv_banner_subtitle)

                    Glide.with(holder.itemView.context)
                        .load(data.slideUrl)
                        .placeholder(R.mipmap.ic_launcher)
                        .into(ivBanner)

                    // For example, the name "X" with remarks "HD" becomes "X[HD]"; null or empty
                    // remarks show just the name.
                    tvTitle.text = if (!data.remarks.isNullOrEmpty()) "${data.name}[${data.remarks}]" else data.name
                    tvSubtitle.text = data.actor ?: ""
                }
            })

            setIndicator(CircleIndicator(context), false)
            setIndicatorGravity(IndicatorConfig.Direction.RIGHT)

            // The position indexes into the bannerList captured when this banner was set up.
            setOnBannerListener { _, position ->
                openPlayer(bannerList[position])
            }
        }
    }

    /**
     * A plain holder: the banner views are looked up with findViewById on every bind.
     */
    class BannerViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)

    private fun openPlayer(vod: Vod) {
        val intent = Intent(context, PlayerActivity::class.java)
        /**
         * PlayerActivity receives the id and the name through the "vod_id" and "vod_name" extras.
         */
        intent.putExtra("vod_id", vod.id)
        intent.putExtra("vod_name", vod.name)
        startActivity(intent)
    }

    private fun openNewsDetail(art: Art) {
        val intent = Intent(context, NewsDetailActivity::class.java)
        intent.putExtra("art_id", art.id)
        startActivity(intent)
    }

    /**
     * 资讯网格适配器
     */
    class NewsGridAdapter(
        private val onItemClick: (Art) -> Unit
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<NewsGridAdapter.NewsViewHolder>() {

        /**
         * Holds the already-trimmed list handed over by applyDisplayLimit.
         */
        private var newsList: List<Art> = emptyList()

        fun submitList(list: List<Art>) {
            newsList = list
            // The list is replaced by reference and every row is redrawn; no items are diffed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_news_grid, parent, false)
            return NewsViewHolder(view)
        }

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            val art = newsList[position]
            holder.bind(art)
            // The listener is set again on each bind so a recycled holder opens the item it now
            // shows.
            holder.itemView.setOnClickListener { onItemClick(art) }
        }

        override fun getItemCount(): Int = newsList.size

        class NewsViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            private val ivImage: ImageView = itemView.findViewById(R.id.iv_news_image)
            private val tvTitle: TextView = itemView.findViewById(R.id.tv_news_title)

            /**
             * Called from onBindViewHolder with the item at the holder's position.
             */
            fun bind(art: Art) {
                tvTitle.text = art.name

                val fullPicUrl = art.fullPicUrl
                // An empty URL falls back to the launcher icon, so a recycled view does not keep a
                // previous item's picture.
                if (fullPicUrl.isNotEmpty()) {
                    Glide.with(itemView.context)
                        .load(fullPicUrl)
                        .placeholder(R.mipmap.ic_launcher)
                        .centerCrop()
                        .into(ivImage)
                } else {
                    ivImage.setImageResource(R.mipmap.ic_launcher)
                }
            }
        }
    }

    /**
     * 配置变化时更新列数并重新应用显示限制
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // resources already reflect the new configuration here, so getInteger returns the new
        // column counts.
        super.onConfigurationChanged(newConfig)
        // 更新 GridLayoutManager 的 spanCount
        val recommendSpanCount = resources.getInteger(R.integer.grid_span_recommend)
        val hotSpanCount = resources.getInteger(R.integer.grid_span_hot)
        // The existing layout managers are updated in place rather than replaced; the safe cast
        // skips any grid whose manager is not a GridLayoutManager.
        val newsSpanCount = resources.getInteger(R.integer.grid_span_news)

        (binding.rvRecommend.layoutManager as? GridLayoutManager)?.spanCount = recommendSpanCount
        (binding.rvHot.layoutManager as? GridLayoutManager)?.spanCount = hotSpanCount
        (binding.rvNews.layoutManager as? GridLayoutManager)?.spanCount = newsSpanCount

        // 重新应用显示限制
        applyDisplayLimit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped here and later use of
        // binding throws.
        _binding = null
    }
}
