/*
 * Shows an actor's profile and a paged grid of the actor's works on a TV screen. onCreate reads
 * the actor id, binds views and then calls loadActorDetail. When that fetch succeeds it fills the
 * profile, stores the actor's name and calls loadActorWorks, which searches by that name for page
 * 1. Scrolling the grid runs checkLoadMore, which calls loadMoreActorWorks for later pages. The
 * two loaders share worksList, currentPage, isLoading and hasMoreData so that only one request
 * runs at a time, and all requests run in lifecycleScope, which cancels them when the activity is
 * destroyed.
 */
package com.evdanex.video.ui.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.data.model.Actor
import com.evdanex.video.data.model.Vod
import com.evdanex.video.ui.tv.adapter.TvVodGridAdapter
import com.evdanex.video.utils.HtmlUtils
import com.bumptech.glide.Glide

import kotlinx.coroutines.launch

class TvActorDetailActivity : FragmentActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var ivActorPic: CardView
    private lateinit var ivActorImage: ImageView
    private lateinit var tvActorName: TextView
    private lateinit var tvActorSex: TextView
    private lateinit var tvActorBirthday: TextView
    private lateinit var tvActorBirtharea: TextView
    private lateinit var tvActorHeight: TextView
    private lateinit var tvActorBlood: TextView
    private lateinit var layoutContent: View
    private lateinit var tvActorContent: TextView
    private lateinit var layoutWorks: View
    private lateinit var rvActorWorks: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmptyWorks: TextView

    /**
     * Zero means the "actor_id" extra was missing, and onCreate closes the screen in that case.
     */
    private var actorId: Int = 0
    /**
     * Stays empty until the detail request succeeds, and both works loaders return early while it
     * is empty, so works are never fetched before the profile.
     */
    private var actorName: String = ""
    private lateinit var worksAdapter: TvVodGridAdapter
    /**
     * Collects every page loaded so far, and the adapter receives a fresh copy of it after each
     * page.
     */
    private val worksList = mutableListOf<Vod>()
    /**
     * Page numbers start at 1 and are sent to the search request as they are.
     */
    private var currentPage = 1
    /**
     * Set while a works request is running, so scroll events cannot start an overlapping request.
     */
    private var isLoading = false
    /**
     * Cleared once the server reports the last page or returns an empty page, which stops further
     * scroll-triggered loads.
     */
    private var hasMoreData = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_actor_detail)

        actorId = intent.getIntExtra("actor_id", 0)
        if (actorId == 0) {
            Toast.makeText(this, "演员ID无效", Toast.LENGTH_SHORT).show()
            // finish() does not end onCreate, so the return is needed to stop the views from being
            // bound and the detail request from being sent.
            finish()
            return
        }

        // These steps depend on this order: the lateinit views are used by setupToolbar and
        // initWorksList, and worksAdapter must exist before loadActorDetail can lead to works
        // being submitted.
        initViews()
        setupToolbar()
        initWorksList()
        loadActorDetail()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        ivActorPic = findViewById(R.id.iv_actor_pic)
        ivActorImage = findViewById(R.id.iv_actor_image)
        tvActorName = findViewById(R.id.tv_actor_name)
        tvActorSex = findViewById(R.id.tv_actor_sex)
        tvActorBirthday = findViewById(R.id.tv_actor_birthday)
        tvActorBirtharea = findViewById(R.id.tv_actor_birtharea)
        tvActorHeight = findViewById(R.id.tv_actor_height)
        tvActorBlood = findViewById(R.id.tv_actor_blood)
        layoutContent = findViewById(R.id.layout_content)
        tvActorContent = findViewById(R.id.tv_actor_content)
        layoutWorks = findViewById(R.id.layout_works)
        rvActorWorks = findViewById(R.id.rv_actor_works)
        progressBar = findViewById(R.id.progress_bar)
        tvEmptyWorks = findViewById(R.id.tv_empty_works)
    }

    private fun setupToolbar() {
        tvToolbarTitle.text = "演员详情"

        btnBack.setOnClickListener { finish() }

        // The back button grows by 10% while it has D-pad focus, because nothing else marks it as
        // focused.
        btnBack.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnBack.scaleX = 1.1f
                btnBack.scaleY = 1.1f
            } else {
                btnBack.scaleX = 1.0f
                btnBack.scaleY = 1.0f
            }
        }
    }

    private fun initWorksList() {
        // The first lambda opens TvDetailActivity for the clicked item using its id, and the
        // second adapter argument is passed as null.
        worksAdapter = TvVodGridAdapter(
            { vod ->
                val intent = Intent(this, TvDetailActivity::class.java).apply {
                    putExtra("vod_id", vod.id)
                }
                startActivity(intent)
            },
            null
        )

        rvActorWorks.apply {
            layoutManager = GridLayoutManager(this@TvActorDetailActivity, 5)
            adapter = worksAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // This runs on every scroll callback, and the guards in checkLoadMore stop it
                    // from reloading while a request runs or after the last page.
                    checkLoadMore()
                }
            })
        }
    }

    private fun checkLoadMore() {
        if (isLoading || !hasMoreData) return
        val layoutManager = rvActorWorks.layoutManager as GridLayoutManager
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        val totalCount = layoutManager.itemCount
        // Loads the next page when the last visible item is within three of the end. For example,
        // with 25 items the check first passes when position 22 becomes visible.
        if (lastVisible >= totalCount - 3) {
            loadMoreActorWorks()
        }
    }

    private fun loadActorDetail() {
        lifecycleScope.launch {
            try {
                progressBar.visibility = View.VISIBLE
                val response = App.getInstance().apiService.getActorDetail(ids = actorId.toString())
                // The progress bar is hidden on both the success path and the catch path, but a
                // failure code only shows a toast.
                progressBar.visibility = View.GONE

                // Success requires code 1 and at least one actor, and only the first actor in the
                // list is used.
                if (response.code == 1 && response.list.isNotEmpty()) {
                    val actor = response.list[0]
                    displayActorDetail(actor)
                    // actorName must be set before loadActorWorks runs, because that method
                    // returns without doing anything while the name is empty.
                    actorName = actor.name
                    loadActorWorks()
                } else {
                    Toast.makeText(this@TvActorDetailActivity, "获取演员详情失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@TvActorDetailActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun displayActorDetail(actor: Actor) {
        // An empty picture URL sets the placeholder icon directly instead of calling Glide.
        actor.fullPicUrl.let { url ->
            if (url.isNotEmpty()) {
                Glide.with(this)
                    .load(url)
                    .placeholder(R.drawable.ic_user)
                    .centerCrop()
                    .into(ivActorImage)
            } else {
                ivActorImage.setImageResource(R.drawable.ic_user)
            }
        }

        tvActorName.text = actor.name

        // Each optional field below follows the same rule: a null or empty value hides its row,
        // and any other value is shown with a label.
        actor.sex?.let {
            if (it.isNotEmpty()) {
                tvActorSex.text = "性别：$it"
                tvActorSex.visibility = View.VISIBLE
            } else {
                tvActorSex.visibility = View.GONE
            }
        } ?: run { tvActorSex.visibility = View.GONE }

        actor.birthday?.let {
            if (it.isNotEmpty()) {
                tvActorBirthday.text = "生日：$it"
                tvActorBirthday.visibility = View.VISIBLE
            } else {
                tvActorBirthday.visibility = View.GONE
            }
        } ?: run { tvActorBirthday.visibility = View.GONE }

        actor.birthArea?.let {
            if (it.isNotEmpty()) {
                tvActorBirtharea.text = "出生地：$it"
                tvActorBirtharea.visibility = View.VISIBLE
            } else {
                tvActorBirtharea.visibility = View.GONE
            }
        } ?: run { tvActorBirtharea.visibility = View.GONE }

        actor.height?.let {
            if (it.isNotEmpty()) {
                tvActorHeight.text = "身高：$it"
                tvActorHeight.visibility = View.VISIBLE
            } else {
                tvActorHeight.visibility = View.GONE
            }
        } ?: run { tvActorHeight.visibility = View.GONE }

        actor.blood?.let {
            if (it.isNotEmpty()) {
                tvActorBlood.text = "血型：$it"
                tvActorBlood.visibility = View.VISIBLE
            } else {
                tvActorBlood.visibility = View.GONE
            }
        } ?: run { tvActorBlood.visibility = View.GONE }

        actor.content?.let {
            if (it.isNotEmpty()) {
                // The biography's HTML is stripped with line breaks kept, and a missing biography
                // hides its whole section instead of only the text.
                tvActorContent.text = HtmlUtils.stripHtmlKeepLines(it)
                layoutContent.visibility = View.VISIBLE
            } else {
                layoutContent.visibility = View.GONE
            }
        } ?: run { layoutContent.visibility = View.GONE }
    }

    private fun loadActorWorks() {
        // Always starts from page 1 and clears earlier results, so calling it again replaces the
        // grid instead of adding to it.
        if (isLoading || actorName.isEmpty()) return
        isLoading = true
        currentPage = 1
        worksList.clear()

        lifecycleScope.launch {
            try {
                val response = App.getInstance().apiService.searchVodByActor(actorName = actorName, limit = 25, page = currentPage)
                if (response.code == 1 && response.list.isNotEmpty()) {
                    worksList.addAll(response.list.map { it.toVod() })
                    worksAdapter.submitList(worksList.toList())
                    layoutWorks.visibility = View.VISIBLE
                    tvEmptyWorks.visibility = View.GONE
                    // With pageCount 3 after page 1 this is true, and with pageCount 1 it is
                    // false, which stops any further scroll loads.
                    hasMoreData = currentPage < response.pageCount
                } else {
                    // An empty first page, a failure code or an exception shows the empty-works
                    // text instead of the grid.
                    layoutWorks.visibility = View.GONE
                    tvEmptyWorks.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                layoutWorks.visibility = View.GONE
                tvEmptyWorks.visibility = View.VISIBLE
            } finally {
                // Runs on every outcome, including exceptions, so a failed request never leaves
                // paging stuck in the loading state.
                isLoading = false
            }
        }
    }

    private fun loadMoreActorWorks() {
        if (isLoading || !hasMoreData) return
        if (actorName.isEmpty()) return
        isLoading = true
        // The page number is raised before launching, so the coroutine requests the next page.
        currentPage++

        lifecycleScope.launch {
            try {
                val response = App.getInstance().apiService.searchVodByActor(actorName = actorName, limit = 25, page = currentPage)
                if (response.code == 1 && response.list.isNotEmpty()) {
                    worksList.addAll(response.list.map { it.toVod() })
                    worksAdapter.submitList(worksList.toList())
                    hasMoreData = currentPage < response.pageCount
                } else {
                    // An empty page or a failure code is treated as the end of the list.
                    hasMoreData = false
                }
            } catch (e: Exception) {
                // After an exception the page number is rolled back and hasMoreData stays true, so
                // the next scroll retries the same page.
                currentPage--
            } finally {
                isLoading = false
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // The back key closes the screen directly, and the inner return true returns from
            // onKeyDown itself.
            KeyEvent.KEYCODE_BACK -> {
                finish()
                return true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
