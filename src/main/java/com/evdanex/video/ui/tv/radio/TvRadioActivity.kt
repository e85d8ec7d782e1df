/*
 * Runs the TV radio screen: a row of category tabs, a search box and a bottom player bar around a
 * TvRadioSearchFragment that shows the station list. Tab clicks and searches are passed to the
 * fragment through loadCategory and search. Playback state comes from the shared
 * RadioPlayerManager instance through playerListener, which redraws the bar and tells the fragment
 * which station is playing. onCreate creates the fragment before registering the listener, because
 * the listener's callbacks touch searchFragment; onDestroy unregisters it. onKeyDown moves D-pad
 * focus from the search box into the list and from the list's last row to the player bar.
 */
package com.evdanex.video.ui.tv.radio

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evdanex.video.R
import com.evdanex.video.ui.radio.RadioFavoritesManager
import com.evdanex.video.ui.radio.RadioPlayerManager
import com.evdanex.video.ui.radio.RadioStation
import com.bumptech.glide.Glide

/**
 * TV版电台页面Activity
 * - 分类Tab：热门/最新/中国/收藏
 * - 搜索
 * - 底部播放条
 */
class TvRadioActivity : AppCompatActivity() {

    // Views
    private lateinit var btnCategoryHot: TextView
    private lateinit var btnCategoryLatest: TextView
    private lateinit var btnCategoryChina: TextView
    private lateinit var btnCategoryFavorite: TextView
    private lateinit var etSearch: android.widget.EditText
    private lateinit var btnSearch: android.widget.ImageButton

    // Player Bar
    private lateinit var playerBar: View
    private lateinit var ivStationIcon: ImageView
    private lateinit var tvStationName: TextView
    private lateinit var tvStationInfo: TextView
    private lateinit var pbLoading: ProgressBar
    private lateinit var btnFavorite: android.widget.ImageButton
    private lateinit var btnMute: android.widget.ImageButton
    private lateinit var btnPlayPause: android.widget.ImageButton
    private lateinit var btnStop: android.widget.ImageButton

    /**
     * Assigned only in setupFragment; the listener and onKeyDown read it, so it must be set before
     * addListener runs.
     */
    private lateinit var searchFragment: TvRadioSearchFragment

    /**
     * Created on first use, which is the first updatePlayerBar call in onCreate.
     */
    private val favoritesManager by lazy { RadioFavoritesManager(this) }

    /**
     * Holds one of "hot", "latest", "china" or "favorite". It sets the highlighted tab and the
     * category the fragment starts with. It is not saved to the Bundle, so a recreated activity
     * starts on "hot" again.
     */
    private var currentCategory = "hot"

    /**
     * Each callback is wrapped in runOnUiThread so views are changed on the main thread whatever
     * thread the manager calls from.
     */
    private val playerListener = object : RadioPlayerManager.RadioPlayerListener {
        override fun onStateChanged(isPlaying: Boolean, station: RadioStation?) {
            runOnUiThread {
                updatePlayerBar(station, isPlaying)
                // Passes the playing station's uuid, or null when there is no station.
                searchFragment.updatePlayingState(station?.stationuuid)
            }
        }

        override fun onError(error: String) {
            runOnUiThread {
                Toast.makeText(this@TvRadioActivity, error, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onMuteChanged(isMuted: Boolean) {
            runOnUiThread {
                btnMute.setImageResource(
                    if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
                )
            }
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            runOnUiThread {
                pbLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_radio)

        initViews()
        setupCategoryButtons()
        setupSearchInput()
        setupPlayerBar()
        setupFragment()

        // 注册播放监听
        val playerManager = RadioPlayerManager.getInstance(this)
        playerManager.addListener(playerListener)
        // Brings the bar in line with the player's current state now instead of waiting for the
        // next callback.
        updatePlayerBar(playerManager.currentStation, playerManager.isPlaying())

        // 初始分类
        updateCategoryButtonStyles()
    }

    private fun initViews() {
        // Category Tabs
        btnCategoryHot = findViewById(R.id.btn_category_hot)
        btnCategoryLatest = findViewById(R.id.btn_category_latest)
        btnCategoryChina = findViewById(R.id.btn_category_china)
        btnCategoryFavorite = findViewById(R.id.btn_category_favorite)

        // Search
        etSearch = findViewById(R.id.et_search)
        btnSearch = findViewById(R.id.btn_search)

        // Back button
        findViewById<android.widget.ImageButton>(R.id.btn_back).setOnClickListener {
            finish()
        }

        // Player Bar
        playerBar = findViewById(R.id.player_bar)
        ivStationIcon = findViewById(R.id.iv_station_icon)
        tvStationName = findViewById(R.id.tv_station_name)
        tvStationInfo = findViewById(R.id.tv_station_info)
        pbLoading = findViewById(R.id.pb_loading)
        btnFavorite = findViewById(R.id.btn_favorite)
        btnMute = findViewById(R.id.btn_mute)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        btnStop = findViewById(R.id.btn_stop)
    }

    private fun setupFragment() {
        searchFragment = TvRadioSearchFragment.newInstance(currentCategory)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, searchFragment)
            .commit()
    }

    private fun setupCategoryButtons() {
        btnCategoryHot.setOnClickListener { selectCategory("hot") }
        btnCategoryLatest.setOnClickListener { selectCategory("latest") }
        btnCategoryChina.setOnClickListener { selectCategory("china") }
        btnCategoryFavorite.setOnClickListener { selectCategory("favorite") }
    }

    private fun selectCategory(category: String) {
        currentCategory = category
        updateCategoryButtonStyles()
        // Clears the box so an old keyword is not left showing over a category list.
        etSearch.text.clear()
        searchFragment.loadCategory(category)
    }

    private fun updateCategoryButtonStyles() {
        val primaryColor = ContextCompat.getColor(this, R.color.tv_primary)
        val secondaryColor = ContextCompat.getColor(this, R.color.tv_text_primary)

        btnCategoryHot.setTextColor(if (currentCategory == "hot") primaryColor else secondaryColor)
        btnCategoryLatest.setTextColor(if (currentCategory == "latest") primaryColor else secondaryColor)
        btnCategoryChina.setTextColor(if (currentCategory == "china") primaryColor else secondaryColor)
        btnCategoryFavorite.setTextColor(if (currentCategory == "favorite") primaryColor else secondaryColor)
    }

    private fun setupSearchInput() {
        // Handles the keyboard's search action and a hardware Enter key-down, so one key press
        // runs one search.
        etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                performSearch()
                true
            } else false
        }

        // The TV remote's centre button on the box also searches, again only on key-down.
        etSearch.setOnKeyListener { _, keyCode, event ->
            if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                performSearch()
                true
            } else false
        }

        btnSearch.setOnClickListener { performSearch() }
    }

    private fun performSearch() {
        val keyword = etSearch.text.toString().trim()
        // An empty or all-whitespace entry shows a toast and never reaches the fragment.
        if (keyword.isEmpty()) {
            android.widget.Toast.makeText(this, "请输入搜索关键词", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        searchFragment.search(keyword)
    }

    private fun setupPlayerBar() {
        val playerManager = RadioPlayerManager.getInstance(this)

        // Favorite
        btnFavorite.setOnClickListener {
            // Does nothing when no station is loaded.
            val station = playerManager.currentStation ?: return@setOnClickListener
            if (favoritesManager.isFavorite(station.stationuuid)) {
                favoritesManager.removeFavorite(station.stationuuid)
                Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show()
            } else {
                favoritesManager.addFavorite(station)
                Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show()
            }
            // Redraws the bar so the heart icon shows the new favorite state.
            updatePlayerBar(station, playerManager.isPlaying())
        }

        // Mute
        btnMute.setOnClickListener {
            playerManager.toggleMute()
        }

        // Play/Pause
        btnPlayPause.setOnClickListener {
            when {
                // Anything other than playing, including after stop, goes to resume().
                playerManager.isPlaying() -> playerManager.pause()
                else -> playerManager.resume()
            }
        }

        // Stop
        btnStop.setOnClickListener {
            playerManager.stop()
        }
    }

    private fun updatePlayerBar(station: RadioStation?, isPlaying: Boolean) {
        // With no station the bar is hidden and none of its other views are updated.
        if (station == null) {
            playerBar.visibility = View.GONE
            return
        }

        playerBar.visibility = View.VISIBLE

        // Station Info
        tvStationName.text = station.name
        // Example: country "China" with language null gives "China " and trims to "China"; both
        // null gives "".
        tvStationInfo.text = "${station.country ?: ""} ${station.language ?: ""}".trim()

        // Loading
        pbLoading.visibility = if (RadioPlayerManager.getInstance(this).isLoading) {
            View.VISIBLE
        } else View.GONE

        // Favorite icon
        val playerManager = RadioPlayerManager.getInstance(this)
        val isFav = favoritesManager.isFavorite(station.stationuuid)
        btnFavorite.setImageResource(
            if (isFav) R.drawable.ic_favorite else R.drawable.ic_favorite_border
        )

        // Mute icon
        val isMuted = playerManager.isMuted
        btnMute.setImageResource(
            if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
        )

        // Play/Pause icon
        btnPlayPause.setImageResource(
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        )

        // Station icon
        Glide.with(this)
            .load(station.favicon)
            .placeholder(R.drawable.ic_radio)
            .error(R.drawable.ic_radio)
            .into(ivStationIcon)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 返回键退出
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes directly, skipping the default back handling.
            finish()
            return true
        }
        // 搜索框 → 下 → 进入列表（第一个 item）
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            val focused = currentFocus
            // From the box or its button, Down focuses the first attached child of the list. That
            // is the first visible item, which is not always adapter position 0. With no children
            // the key falls through.
            if (focused == etSearch || focused == btnSearch) {
                // 从搜索框往下，进入列表的第一个 item
                val rv = searchFragment.view?.findViewById<RecyclerView>(R.id.rv_stations)
                if (rv != null && rv.childCount > 0) {
                    rv.getChildAt(0)?.requestFocus()
                    return true
                }
            }
            // 列表最后一行往下 → 跳到播放条
            val rv = searchFragment.view?.findViewById<RecyclerView>(R.id.rv_stations)
            if (rv != null && isViewInRecyclerView(focused, rv)) {
                // The cast expects a GridLayoutManager; any other layout manager throws here.
                val lm = rv.layoutManager as androidx.recyclerview.widget.GridLayoutManager
                val focusedView = rv.focusedChild
                if (focusedView != null) {
                    val pos = rv.getChildAdapterPosition(focusedView)
                    val total = lm.itemCount
                    val spanCount = lm.spanCount
                    // Example: 10 items with spanCount 4 give lastRow = 9 / 4 = 2. Position 8 is
                    // in row 2 and jumps to the bar; position 5 is in row 1 and gets default focus
                    // movement.
                    val currentRow = pos / spanCount
                    val lastRow = (total - 1) / spanCount
                    if (currentRow == lastRow) {
                        // 当前在最后一行，按下时跳到播放条
                        btnFavorite.requestFocus()
                        return true
                    }
                }
            }
        }
        // Every other key, and any Down press not handled above, gets the default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Walks up the parent chain, so it is true for any nested descendant of the RecyclerView and
     * not only its direct children.
     */
    private fun isViewInRecyclerView(view: View?, recyclerView: RecyclerView): Boolean {
        if (view == null) return false
        var parent: android.view.ViewParent? = view.parent
        while (parent != null) {
            if (parent == recyclerView) return true
            parent = parent.parent
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters from the shared manager so it stops calling into this destroyed activity's
        // views.
        RadioPlayerManager.getInstance(this).removeListener(playerListener)
    }
}
