/*
 * Hosts the radio home screen: tabbed station lists in a ViewPager2 above a player bar that
 * mirrors the state of the RadioPlayerManager instance. onCreate runs initViews, setupViewPager,
 * setupPlayerBar and setupListeners in that order, and initViews must come first because the
 * others read the lateinit view fields. Player state reaches the bar through playerListener, which
 * hops to the UI thread and redraws through updatePlayerBar; the listener is registered in
 * setupPlayerBar and removed in onDestroy. The overflow menu opens other radio screens or starts a
 * coroutine that tries random stations one after another.
 */
package com.evdanex.video.ui.radio

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.R
import com.evdanex.video.utils.OrientationUtils
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.viewpager2.widget.ViewPager2

class RadioActivity : AppCompatActivity() {
    
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var playerBar: View
    private lateinit var ivStationIcon: ImageView
    private lateinit var tvStationName: TextView
    private lateinit var pbLoading: ProgressBar
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnMute: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnStop: ImageButton
    private lateinit var btnSearch: ImageButton
    private lateinit var btnMore: ImageButton
    private lateinit var btnClose: ImageButton
    
    private lateinit var viewModel: RadioViewModel
    /**
     * Lazy, so the favorites manager is built on first use, when the activity is already a usable
     * Context.
     */
    private val favoritesManager by lazy { RadioFavoritesManager(this) }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        setContentView(R.layout.activity_radio)
        
        // The provider scopes the view model to this activity, so the same instance is returned
        // after a configuration change.
        viewModel = ViewModelProvider(this)[RadioViewModel::class.java]
        
        // Must run before the setup calls, since reading an unassigned lateinit view throws
        // UninitializedPropertyAccessException.
        initViews()
        setupViewPager()
        setupPlayerBar()
        setupListeners()
    }
    
    private fun initViews() {
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.view_pager)
        playerBar = findViewById(R.id.player_bar)
        ivStationIcon = findViewById(R.id.iv_station_icon)
        tvStationName = findViewById(R.id.tv_station_name)
        pbLoading = findViewById(R.id.pb_loading)
        btnFavorite = findViewById(R.id.btn_favorite)
        btnMute = findViewById(R.id.btn_mute)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        btnStop = findViewById(R.id.btn_stop)
        btnSearch = findViewById(R.id.btn_search)
        btnMore = findViewById(R.id.btn_more)
        btnClose = findViewById(R.id.btn_close)
    }
    
    private fun setupViewPager() {
        val adapter = RadioTabAdapter(this)
        viewPager.adapter = adapter
        
        // Titles are chosen by page position; any position past 2 gets an empty title.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> "热门"
                1 -> "最新"
                2 -> "中国"
                else -> ""
            }
        }.attach()
    }
    
    private fun setupPlayerBar() {
        val playerManager = RadioPlayerManager.getInstance(this)
        // The listener object captures this activity, which is why onDestroy removes it again.
        playerManager.addListener(playerListener)
        
        // Draws the bar once from the current state, so a station already playing shows as soon as
        // the screen opens.
        updatePlayerBar(playerManager.currentStation, playerManager.isPlaying())
        
        ivStationIcon.setOnClickListener {
        }
        
        // With no current station the tap does nothing; otherwise it toggles the favorite and
        // redraws at once so the heart icon shows the new state.
        btnFavorite.setOnClickListener {
            val currentStation = playerManager.currentStation
            if (currentStation != null) {
                if (favoritesManager.isFavorite(currentStation.stationuuid)) {
                    favoritesManager.removeFavorite(currentStation.stationuuid)
                } else {
                    favoritesManager.addFavorite(currentStation)
                }
                updatePlayerBar(currentStation, playerManager.isPlaying())
            }
        }
        
        // No icon change here; the mute icon is updated when the manager calls onMuteChanged.
        btnMute.setOnClickListener {
            playerManager.toggleMute()
        }
        
        btnPlayPause.setOnClickListener {
            // Chooses pause or resume from the live playing state, so the button works as a
            // toggle.
            if (playerManager.isPlaying()) {
                playerManager.pause()
            } else {
                playerManager.resume()
            }
        }
        
        btnStop.setOnClickListener {
            playerManager.stop()
        }
    }
    
    /**
     * A null station hides the whole bar. Otherwise the play icon comes from the isPlaying
     * argument, while loading, mute and favorite state are read fresh from their managers. For
     * example, a call with a station and false shows the play icon and, if isLoading is true, the
     * spinner.
     */
    private fun updatePlayerBar(station: RadioStation?, isPlaying: Boolean) {
        if (station != null) {
            playerBar.visibility = View.VISIBLE
            tvStationName.text = station.name
            
            btnPlayPause.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
pbLoading.visibility = if (RadioPlayerManager.getInstance(this).isLoading) View.VISIBLE else View.GONE
            
            val isFavorite = favoritesManager.isFavorite(station.stationuuid)
            btnFavorite.setImageResource(if (isFavorite) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
            
            val isMuted = RadioPlayerManager.getInstance(this).isMuted
            btnMute.setImageResource(if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
            
            // While the favicon loads the radio icon is shown, and the same icon is kept if the
            // load fails.
            Glide.with(this)
                .load(station.favicon)
                .placeholder(R.drawable.ic_radio)
                .error(R.drawable.ic_radio)
                .into(ivStationIcon)
        } else {
            playerBar.visibility = View.GONE
        }
    }
    
    private fun setupListeners() {
        btnClose.setOnClickListener {
            finish()
        }
        
        btnSearch.setOnClickListener {
            SearchRadioActivity.start(this)
        }
        
        btnMore.setOnClickListener {
            showMoreMenu()
        }
    }
    
    private fun showMoreMenu() {
        val popup = PopupMenu(this, btnMore)
        popup.menu.add("收藏")
        popup.menu.add("历史")
        popup.menu.add("设置")
        popup.menu.add("分类浏览")
        popup.menu.add("随机发现")
        
        // Items are matched by their title text, so each title here must stay identical to the one
        // passed to menu.add. Returning true marks the click as handled.
        popup.setOnMenuItemClickListener { item ->
            when (item.title) {
                "收藏" -> startActivity(Intent(this, FavoritesActivity::class.java))
                "历史" -> startActivity(Intent(this, HistoryActivity::class.java))
                "设置" -> startActivity(Intent(this, RadioSettingsActivity::class.java))
                "分类浏览" -> startActivity(Intent(this, BrowseActivity::class.java))
                "随机发现" -> startRandomDiscovery()
            }
            true
        }
        
        popup.show()
    }

    private fun startRandomDiscovery() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, including while it
        // waits in delay.
        lifecycleScope.launch {
            try {
                val repository = RadioRepository(this@RadioActivity)
                val randomStations = repository.getRandomStations(10)
                if (randomStations.isNotEmpty()) {
                    val playerManager = RadioPlayerManager.getInstance(this@RadioActivity)
                    // Give each station 3 seconds to start, trying at most 10 of them
                    for ((index, station) in randomStations.withIndex()) {
                        playerManager.play(station)
                        // Each attempt waits 3000 ms before checking. If the fourth station is
                        // playing by then, its name is shown and the coroutine returns without
                        // trying the rest.
                        delay(3000)
                        if (playerManager.isPlaying()) {
                            android.widget.Toast.makeText(this@RadioActivity, "正在播放: ${station.name}", android.widget.Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        // Stops after the tenth attempt (index 9), even if the repository returned
                        // more stations.
                        if (index >= 9) {
                            break
                        }
                    }
                    // Reached only when the loop ends with no station playing.
                    android.widget.Toast.makeText(this@RadioActivity, "尝试10个电台均无法播放", android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    android.widget.Toast.makeText(this@RadioActivity, "获取随机电台失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from the repository or the player ends the search and shows its
                // message.
                android.widget.Toast.makeText(this@RadioActivity, "随机发现失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    private val playerListener = object : RadioPlayerManager.RadioPlayerListener {
        override fun onStateChanged(isPlaying: Boolean, station: RadioStation?) {
            // runOnUiThread runs the block at once on the main thread or posts it there otherwise,
            // so a callback from any thread can safely touch views.
            runOnUiThread {
                updatePlayerBar(station, isPlaying)
            }
        }
        
        override fun onError(error: String) {
            runOnUiThread {
                Toast.makeText(this@RadioActivity, error, Toast.LENGTH_SHORT).show()
            }
        }
        
        override fun onMuteChanged(isMuted: Boolean) {
            runOnUiThread {
                // Changes only the mute icon, leaving the rest of the bar unchanged.
                btnMute.setImageResource(if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
            }
        }
        
        override fun onLoadingChanged(isLoading: Boolean) {
            runOnUiThread {
                // Toggles only the spinner, without a full redraw.
                pbLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same listener object added in setupPlayerBar, so no callback reaches
        // this activity's views after it is destroyed.
        RadioPlayerManager.getInstance(this).removeListener(playerListener)
    }
}
