package com.evdanex.video.ui.music

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.evdanex.video.databinding.ActivityMusicDownloaderBinding
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.utils.OrientationUtils
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Music downloader main Activity
 * Contains 4 tabs: Search / Chart / Downloads / Player
 */
class MusicDownloaderActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMusicDownloaderBinding
    private lateinit var pagerAdapter: MusicDownloaderPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if in fullscreen mode
        if (MusicPlayerManager.isFullscreenMode()) {
            // Orientation is chosen before inflation; the fullscreen layout is applied only once
            // the binding exists.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            OrientationUtils.applyTabletOrientation(this)
        }

        binding = ActivityMusicDownloaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupViewPager()

        // Apply fullscreen UI
        if (MusicPlayerManager.isFullscreenMode()) {
            // Must follow setContentView, because applyFullscreenUI reads the lateinit binding.
            applyFullscreenUI()
        }
    }

    private fun setupToolbar() {
        binding.btnSettings.setOnClickListener {
            // Open music download settings
            val intent = Intent(this, MusicSettingsActivity::class.java)
            startActivity(intent)
        }

        binding.btnClose.setOnClickListener {
            // Shares the back path, so closing from fullscreen also restores orientation and UI.
            onBackPressed()
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // If in fullscreen mode, exit fullscreen first
        if (MusicPlayerManager.isFullscreenMode()) {
            // Clears the flag before restoring orientation, then returns without calling super, so
            // one press only leaves fullscreen.
            MusicPlayerManager.setFullscreenMode(false)
            OrientationUtils.applyTabletOrientation(this)
            restoreNormalUI()
            return
        }
        super.onBackPressed()
    }

    private fun setupViewPager() {
        pagerAdapter = MusicDownloaderPagerAdapter(this)
        binding.viewPager.adapter = pagerAdapter
        // A limit of 3 with 4 pages keeps every page alive from any tab; raise it if tabs are
        // added.
        binding.viewPager.offscreenPageLimit = 3  // Keep all 4 fragments cached

        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = when (position) {
                // Titles must follow the pager adapter's position order.
                0 -> "搜索"
                1 -> "榜单"
                2 -> "下载管理"
                3 -> "播放器"
                else -> ""
            }
        }.attach()
    }

    /**
     * Apply fullscreen UI (hide toolbar and TabLayout)
     */
    fun applyFullscreenUI() {
        binding.toolbarContainer.visibility = View.GONE
        binding.tabLayout.visibility = View.GONE

        // Hide system status bar (immersive fullscreen)
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                )

        // Ensure layout edge-to-edge (remove WindowInset padding)
        binding.root.fitsSystemWindows = false

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Restore normal UI (show toolbar and TabLayout)
     */
    fun restoreNormalUI() {
        binding.toolbarContainer.visibility = View.VISIBLE

        // Restore fitsSystemWindows (allow padding)
        binding.root.fitsSystemWindows = true
        binding.tabLayout.visibility = View.VISIBLE

        // Restore system status bar
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

        // Clear keep screen on mode
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
