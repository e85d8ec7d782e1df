package com.evdanex.video.ui.music

import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import com.evdanex.video.R
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicDownloaderActivityTest {

    @Test
    fun opensWithItsFourTabs() {
        val activity = Robolectric.buildActivity(MusicDownloaderActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("搜索", "榜单", "下载管理", "播放器"), (0 until tabs.tabCount).map { tabs.getTabAt(it)?.text })
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        for (i in 0 until 4) {
            pager.setCurrentItem(i, false)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(3, pager.currentItem)
    }
}
