/*
 * Supplies the four music tab fragments to ViewPager2 and creates a new fragment for each position
 * from 0 to 3.
 */
package com.evdanex.video.ui.music

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * ViewPager2 适配器，用于音乐下载标签页。
 */
class MusicDownloaderPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = 4

    /**
     * Any position outside 0..3 throws IllegalArgumentException; this order matches the tab titles
     * set in MusicDownloaderActivity.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> MusicSearchFragment()
            1 -> MusicChartFragment()
            2 -> MusicDownloadManagerFragment()
            3 -> MusicPlayerFragment()
            else -> throw IllegalArgumentException("Invalid position: $position")
        }
    }
}
