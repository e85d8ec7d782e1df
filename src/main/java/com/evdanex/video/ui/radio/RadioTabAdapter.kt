/*
 * Feeds three RadioTabFragment pages to a ViewPager2, using each page position as the tab number,
 * so positions must match the TAB_ constants.
 */
package com.evdanex.video.ui.radio

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * 电台首页的三个标签页：0 热门，1 最新，2 中国
 */
class RadioTabAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment = RadioTabFragment.newInstance(position)
}
