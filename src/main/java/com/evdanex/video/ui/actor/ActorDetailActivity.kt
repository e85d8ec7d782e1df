/*
 * Shows one actor's profile and the works found for that actor, read from the server and paged
 * into a grid. onCreate reads the actor id from the intent and fetches the profile. When that
 * succeeds, the actor's name is stored and used to search for works, page by page. Scrolling calls
 * checkLoadMore, which fetches further pages through loadMoreActorWorks. The isLoading,
 * hasMoreData and currentPage fields are shared by both loaders and keep two requests from running
 * at once. Tapping a card opens PlayerActivity with that work's id and name.
 */
package com.evdanex.video.ui.actor

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.adapter.VodGridAdapter
import com.evdanex.video.data.model.Actor
import com.evdanex.video.data.model.Vod
import com.evdanex.video.databinding.ActivityActorDetailBinding
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.utils.HtmlUtils
import com.evdanex.video.utils.OrientationUtils
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch

/**
 * 演员详情页
 * 展示演员详细信息及其参与的影片列表
 */
class ActorDetailActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before any other method reads it.
     */
    private lateinit var binding: ActivityActorDetailBinding
    private var actorId: Int = 0
    private var actorName: String = ""
    /**
     * A 1-based page number, holding the page last requested from searchVodByActor.
     */
    private var currentPage: Int = 1
    /**
     * Set false once currentPage reaches the response's pageCount, or when a later page comes back
     * empty or with a code other than 1.
     */
    private var hasMoreData: Boolean = true
    /**
     * Set before a coroutine is launched and cleared in its finally block, so one flag stops both
     * the first load and later loads from running at the same time.
     */
    private var isLoading: Boolean = false
    
    private lateinit var worksAdapter: VodGridAdapter
    /**
     * Collects every page loaded so far; the adapter is given a new copy from toList each time, so
     * later addAll calls do not change a list the adapter already holds.
     */
    private val worksList = mutableListOf<Vod>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 应用平板方向策略
        OrientationUtils.applyTabletOrientation(this)
        
        binding = ActivityActorDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 获取传递的演员ID
        actorId = intent.getIntExtra("actor_id", 0)
        
        // getIntExtra returns 0 when the extra is missing, so 0 counts as no id; the return is
        // needed because finish() does not end onCreate, and the setup below would still run.
        if (actorId == 0) {
            Toast.makeText(this, "演员ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        initToolbar()
        initWorksList()
        loadActorDetail()
    }
    
    /**
     * Reads the column count from the resource again, because that value can differ by
     * orientation; as? skips the step if the layout manager is not a GridLayoutManager.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        // 屏幕方向变化时，更新GridLayoutManager的列数
        (binding.rvActorWorks.layoutManager as? GridLayoutManager)?.apply {
            spanCount = resources.getInteger(R.integer.grid_span_actor)
        }
    }
    
    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "演员详情"
        }
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }
    
    private fun initWorksList() {
        // The lambda receives the tapped Vod and passes only its id and name to the player.
        worksAdapter = VodGridAdapter { vod ->
            // 点击影片卡片，跳转到播放页面
            val intent = Intent(this, PlayerActivity::class.java)
            intent.putExtra("vod_id", vod.id)
            intent.putExtra("vod_name", vod.name)
            startActivity(intent)
        }
        
        // 使用Grid布局展示影片，列数从资源读取
        val gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_span_actor))
        binding.rvActorWorks.apply {
            layoutManager = gridLayoutManager
            adapter = worksAdapter
        }
        
        // 添加滚动监听，实现自动加载更多
        binding.rvActorWorks.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Runs on every scroll event, often many times per gesture, so checkLoadMore must
            // return cheaply while a load is in progress.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                // 检查是否滚动到底部
                checkLoadMore()
            }
        })
    }
    
    /**
     * 检查并触发加载更多
     */
    private fun checkLoadMore() {
        // Returns early so repeated scroll events cannot queue requests while one is running or
        // after the last page.
        if (isLoading || !hasMoreData) return
        
        // This cast relies on initWorksList having installed a GridLayoutManager.
        val layoutManager = binding.rvActorWorks.layoutManager as GridLayoutManager
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        val totalItemCount = layoutManager.itemCount
        
        // 当滚动到倒数第3个item时，触发加载更多
        if (lastVisibleItemPosition >= totalItemCount - 3) {
            loadMoreActorWorks()
        }
    }
    
    private fun loadActorDetail() {
        lifecycleScope.launch {
            try {
                // The spinner is hidden on the success path and in catch, so it does not stay
                // visible after either outcome.
                binding.progressBar.visibility = View.VISIBLE
                
                val response = App.getInstance().apiService.getActorDetail(
                    ids = actorId.toString()
                )
                
                binding.progressBar.visibility = View.GONE
                
                // Success requires code 1 and a non-empty list, and only the first actor is used.
                if (response.code == 1 && response.list.isNotEmpty()) {
                    val actor = response.list[0]
                    displayActorDetail(actor)
                    // Must be set before loadActorWorks, because the works search is by name, not
                    // by id.
                    actorName = actor.name
                    // 加载演员作品列表
                    loadActorWorks()
                } else {
                    Toast.makeText(this@ActorDetailActivity, "获取演员详情失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this@ActorDetailActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Each optional field is shown with its label only when it is non-null and non-empty;
     * otherwise its view is set to GONE, so no empty labelled rows are left.
     */
    private fun displayActorDetail(actor: Actor) {
        // 头像
        Glide.with(this)
            .load(actor.getFullPicUrl())
            .placeholder(android.R.drawable.ic_menu_gallery)
            .centerCrop()
            .into(binding.ivActorPic)
        
        // 姓名
        binding.tvActorName.text = actor.name
        
        // 性别
        if (!actor.sex.isNullOrEmpty()) {
            binding.tvActorSex.text = "性别：${actor.sex}"
            binding.tvActorSex.visibility = View.VISIBLE
        } else {
            binding.tvActorSex.visibility = View.GONE
        }
        
        // 生日
        if (!actor.birthday.isNullOrEmpty()) {
            binding.tvActorBirthday.text = "生日：${actor.birthday}"
            binding.tvActorBirthday.visibility = View.VISIBLE
        } else {
            binding.tvActorBirthday.visibility = View.GONE
        }
        
        // 出生地
        if (!actor.birthArea.isNullOrEmpty()) {
            binding.tvActorBirtharea.text = "出生地：${actor.birthArea}"
            binding.tvActorBirtharea.visibility = View.VISIBLE
        } else {
            binding.tvActorBirtharea.visibility = View.GONE
        }
        
        // 身高
        if (!actor.height.isNullOrEmpty()) {
            binding.tvActorHeight.text = "身高：${actor.height}"
            binding.tvActorHeight.visibility = View.VISIBLE
        } else {
            binding.tvActorHeight.visibility = View.GONE
        }
        
        // 血型
        if (!actor.blood.isNullOrEmpty()) {
            binding.tvActorBlood.text = "血型：${actor.blood}"
            binding.tvActorBlood.visibility = View.VISIBLE
        } else {
            binding.tvActorBlood.visibility = View.GONE
        }
        
        // 简介
        if (!actor.content.isNullOrEmpty()) {
            // The biography text goes through HtmlUtils.stripHtmlKeepLines before it is shown.
            binding.tvActorContent.text = HtmlUtils.stripHtmlKeepLines(actor.content)
            binding.layoutContent.visibility = View.VISIBLE
        } else {
            binding.layoutContent.visibility = View.GONE
        }
    }
    
    private fun loadActorWorks() {
        // The first-page load is skipped if any load is already running.
        if (isLoading) return
        
        isLoading = true
        // Resets paging so the grid starts over from page 1 with an empty list.
        currentPage = 1
        worksList.clear()
        
        binding.progressLoadMore.visibility = View.VISIBLE
        
        lifecycleScope.launch {
            try {
                // 按演员名称搜索影片
                val response = App.getInstance().apiService.searchVodByActor(
                    actorName = actorName,
                    limit = 21,
                    page = currentPage
                )
                
                // Requests 21 items per page. Example: if pageCount is 3, page 1 leaves
                // hasMoreData true and page 3 sets it false. An empty first page hides the grid
                // but leaves hasMoreData unchanged.
                if (response.code == 1 && response.list.isNotEmpty()) {
                    val vodList = response.list.map { it.toVod() }
                    worksList.addAll(vodList)
                    worksAdapter.submitList(worksList.toList())
                    
                    // 显示影片列表
                    binding.rvActorWorks.visibility = View.VISIBLE
                    
                    // 检查是否还有更多数据
                    hasMoreData = currentPage < response.pageCount
                } else {
                    // 没有作品数据，隐藏列表
                    binding.rvActorWorks.visibility = View.GONE
                }
            } catch (e: Exception) {
                // 加载失败，隐藏列表
                binding.rvActorWorks.visibility = View.GONE
            } finally {
                // The flag is cleared even when the request throws, so later scrolling can still
                // start loads.
                isLoading = false
                binding.progressLoadMore.visibility = View.GONE
            }
        }
    }
    
    /**
     * 加载更多演员作品
     */
    private fun loadMoreActorWorks() {
        // The empty-name check stops paging when the profile never loaded, because there is no
        // name to search by.
        if (isLoading || !hasMoreData || actorName.isEmpty()) return
        
        isLoading = true
        // Incremented before the coroutine starts, so the request uses the next page number.
        currentPage++
        
        binding.progressLoadMore.visibility = View.VISIBLE
        
        lifecycleScope.launch {
            try {
                val response = App.getInstance().apiService.searchVodByActor(
                    actorName = actorName,
                    limit = 21,
                    page = currentPage
                )
                
                if (response.code == 1 && response.list.isNotEmpty()) {
                    val vodList = response.list.map { it.toVod() }
                    worksList.addAll(vodList)
                    worksAdapter.submitList(worksList.toList())
                    
                    // 检查是否还有更多数据
                    hasMoreData = currentPage < response.pageCount
                } else {
                    // An empty page or a failure code ends paging for this screen.
                    hasMoreData = false
                }
            } catch (e: Exception) {
                // Rolls the page number back after an exception, so the next scroll asks for the
                // same page again.
                currentPage--
            } finally {
                isLoading = false
                binding.progressLoadMore.visibility = View.GONE
            }
        }
    }
}
