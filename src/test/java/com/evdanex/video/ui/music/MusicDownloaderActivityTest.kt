/*
 * Opens the music downloader screen alone, without the app's start screen, after forgetting the
 * music singletons so no earlier test's state remains. One test checks the four tab titles and
 * steps the pager through every page. The other inserts a failed download before the screen is
 * built, then checks that the download tab still counts it in its downloading section.
 */
package com.evdanex.video.ui.music

import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicDownloaderActivityTest {

    @Before
    fun forget() = forgetMusicSingletons()

    @Test
    fun opensWithItsFourTabs() {
        val activity = Robolectric.buildActivity(MusicDownloaderActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("搜索", "榜单", "下载管理", "播放器"), (0 until tabs.tabCount).map { tabs.getTabAt(it)?.text })
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        // Each page is made current without animation and the looper idled, so every page's
        // fragment is created in turn. The last page, index 3, must end current.
        for (i in 0 until 4) {
            pager.setCurrentItem(i, false)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(3, pager.currentItem)
    }

    @Test
    fun aFailedDownloadStaysListedWithTheDownloadsToRetry() {
        // The row is inserted before the activity is built, so the downloads page finds it on its
        // first load.
        runBlocking {
            AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).musicDownloadTaskDao().insert(MusicDownloadTaskEntity(
                musicId = "1", musicName = "晴天", artistName = "歌手", albumName = "专辑", source = "KUWO",
                brType = "320", status = MusicDownloadStatus.FAILED
            ))
        }
        val activity = Robolectric.buildActivity(MusicDownloaderActivity::class.java).setup().get()
        activity.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(2, false)
        // The header must read a count of 1, meaning the FAILED task is listed in the downloading
        // section, not dropped.
        until { activity.findViewById<android.widget.TextView>(R.id.tv_section_downloading).text.toString() == "下载中 (1)" }
    }
}
