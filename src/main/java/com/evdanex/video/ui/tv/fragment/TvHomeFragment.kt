/*
 * Builds the TV home screen from a fragment-scoped HomeViewModel. Once the view exists it binds
 * the views, then builds three grids, then subscribes to the view model's LiveData, and only then
 * asks for data. That order matters because each step reads lateinit fields set by the step
 * before. Each emission rebuilds the category chips and refills the recommend, hot and news grids,
 * capped at 10, 15 and 4 items. Every click starts another activity and passes only an id extra.
 */
package com.evdanex.video.ui.tv.fragment

import android.content.Intent
import android.os.Bundle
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
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.model.VodType
import com.evdanex.video.ui.home.HomeViewModel
import com.evdanex.video.ui.tv.TvDetailActivity
import com.evdanex.video.ui.tv.TvFilterActivity
import com.evdanex.video.ui.tv.TvNewsDetailActivity
import com.evdanex.video.ui.tv.adapter.TvVodGridAdapter
import com.bumptech.glide.Glide

/**
 * TV 首页 Fragment
 * 
 * 包含：
 * - 顶部分类标签
 * - 推荐视频
 * - 热门视频
 * - 资讯文章
 */
class TvHomeFragment : Fragment() {

    /**
     * Assigned in onViewCreated through ViewModelProvider(this), so it is scoped to this fragment
     * rather than to its activity.
     */
    private lateinit var viewModel: HomeViewModel
    
    // Views
    private lateinit var categoryContainer: ViewGroup

    private lateinit var rvRecommend: RecyclerView
    private lateinit var rvHot: RecyclerView
    private lateinit var rvNews: RecyclerView
    private lateinit var newsContainer: View
    
    // Adapters
    private lateinit var recommendAdapter: TvVodGridAdapter
    private lateinit var hotAdapter: TvVodGridAdapter
    private lateinit var newsAdapter: NewsGridAdapter
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tv_home, container, false)
    }
    
    /**
     * Wiring happens here rather than in onCreateView because observers need viewLifecycleOwner,
     * which exists only once the view has been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        viewModel = ViewModelProvider(this)[HomeViewModel::class.java]
        
        initViews(view)
        setupAdapters()
        observeData()
        
        // Load data
        viewModel.loadData(forceRefresh = false)
    }
    
    /**
     * Must run before setupAdapters and observeData, which touch these lateinit views; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private fun initViews(view: View) {
        categoryContainer = view.findViewById(R.id.category_container)

        rvRecommend = view.findViewById(R.id.rv_recommend)
        rvHot = view.findViewById(R.id.rv_hot)
        rvNews = view.findViewById(R.id.rv_news)
        newsContainer = view.findViewById(R.id.news_container)
    }
    
    private fun setupAdapters() {
        // 推荐区: 2 行 5 列网格
        recommendAdapter = TvVodGridAdapter(
            onItemClick = { vod -> openPlayer(vod) },
            null
        )
        rvRecommend.apply {
            // Five columns pair with take(10) in observeData, so the recommend grid fills exactly
            // two rows.
            layoutManager = GridLayoutManager(context, 5)
            adapter = recommendAdapter
            // Only the RecyclerView itself is made unfocusable, so D-pad focus lands on the item
            // views and triggers their scale animation.
            isFocusable = false
        }

        // 热播区: 3 行 5 列网格
        hotAdapter = TvVodGridAdapter(
            onItemClick = { vod -> openPlayer(vod) },
            null
        )
        rvHot.apply {
            // With take(15) below, five columns give three full rows.
            layoutManager = GridLayoutManager(context, 5)
            adapter = hotAdapter
            isFocusable = false
        }

        // 热门资讯: 纵向 4 列网格
        newsAdapter = NewsGridAdapter(
            onItemClick = { art -> openNewsDetail(art) }
        )
        rvNews.apply {
            // Four columns with take(4) put all news items on a single row.
            layoutManager = GridLayoutManager(context, 4)
            adapter = newsAdapter
            isFocusable = false
        }
    }
    
    /**
     * Observers use viewLifecycleOwner, so they detach when the view is destroyed and are not
     * stacked again when it is recreated.
     */
    private fun observeData() {
        // Loading state
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
        }
        
        // Error state
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                // A toast appears for every non-null emission, so the same message shows again if
                // it is emitted again.
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            }
        }
        
        // Type categories
        viewModel.types.observe(viewLifecycleOwner) { types ->
            setupCategoryNavigation(types)
        }
        
        // Recommendations - 取前10条填充 2x5
        viewModel.recommendList.observe(viewLifecycleOwner) { list ->
            recommendAdapter.submitList(list.take(10))
        }

        // Hot videos - 取前15条填充 3x5
        viewModel.hotList.observe(viewLifecycleOwner) { list ->
            hotAdapter.submitList(list.take(15))
        }
        
        // News - 取前4条填充 1x4
        viewModel.newsList.observe(viewLifecycleOwner) { list ->
            newsAdapter.submitList(list.take(4))
            // The check uses the full list rather than the trimmed one, so the section stays
            // visible whenever at least one article exists.
            newsContainer.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        }
    }
    
    /**
     * 设置分类标签
     */
    private fun setupCategoryNavigation(types: List<VodType>) {
        // Clearing first keeps chips from piling up when types emits more than once, for example
        // after a reload.
        categoryContainer.removeAllViews()
        
        // One chip is inflated per type, in list order; an empty list leaves the container empty.
        types.forEach { type ->
            val chip = LayoutInflater.from(context).inflate(
                R.layout.item_tv_category_chip,
                categoryContainer,
                false
            ) as TextView
            
            chip.text = type.name
            chip.setOnClickListener {
                // 跳转到分类页面
                val intent = Intent(context, TvFilterActivity::class.java)
                // TvFilterActivity receives the category under the key "type_id".
                intent.putExtra("type_id", type.id)
                startActivity(intent)
            }
            
            categoryContainer.addView(chip)
        }
    }
    
    /**
     * Despite its name, this opens TvDetailActivity, passing only the id under "vod_id".
     */
    private fun openPlayer(vod: Vod) {
        // 跳转到 TV 详情页
        val intent = Intent(context, TvDetailActivity::class.java)
        intent.putExtra("vod_id", vod.id)
        startActivity(intent)
    }
    
    private fun openNewsDetail(art: com.evdanex.video.data.model.Art) {
        // 跳转到 TV 资讯详情页
        val intent = Intent(context, TvNewsDetailActivity::class.java)
        // TvNewsDetailActivity receives the article id under the key "art_id".
        intent.putExtra("art_id", art.id)
        startActivity(intent)
    }
    
    /**
     * 资讯网格适配器
     */
    class NewsGridAdapter(
        private val onItemClick: (com.evdanex.video.data.model.Art) -> Unit
    ) : RecyclerView.Adapter<NewsGridAdapter.NewsViewHolder>() {

        /**
         * Holds whatever list was last submitted; it starts empty, so the grid shows nothing until
         * the first emission.
         */
        private var newsList: List<com.evdanex.video.data.model.Art> = emptyList()

        /**
         * The whole grid is redrawn on every submit, with no per-item diffing.
         */
        fun submitList(list: List<com.evdanex.video.data.model.Art>) {
            newsList = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tv_news_grid, parent, false)
            return NewsViewHolder(view)
        }

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            val art = newsList[position]
            holder.bind(art)
            // The listener is reset on every bind, so a recycled holder always reports the article
            // it currently shows.
            holder.itemView.setOnClickListener { onItemClick(art) }
        }

        override fun getItemCount(): Int = newsList.size

        class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val ivImage: ImageView = itemView.findViewById(R.id.iv_news_image)
            private val tvTitle: TextView = itemView.findViewById(R.id.tv_news_title)

            /**
             * The focus listener is attached once per holder; focus scales the card to 105% over
             * 150 ms, and losing focus scales it back to 100%.
             */
            init {
                // TV 焦点放大动画
                itemView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        itemView.animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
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
            }

            fun bind(art: com.evdanex.video.data.model.Art) {
                tvTitle.text = art.name

                val imageUrl = art.getFullPicUrl()
                // An empty URL skips Glide and shows the placeholder directly; otherwise the
                // placeholder shows until the image loads.
                if (imageUrl.isNotEmpty()) {
                    Glide.with(itemView.context)
                        .load(imageUrl)
                        .placeholder(R.drawable.ic_video_placeholder)
                        .centerCrop()
                        .into(ivImage)
                } else {
                    ivImage.setImageResource(R.drawable.ic_video_placeholder)
                }
            }
        }
    }
}
