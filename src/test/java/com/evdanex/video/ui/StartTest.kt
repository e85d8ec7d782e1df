package com.evdanex.video.ui

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.ui.tv.TvMainActivity
import com.evdanex.video.ui.tv.fragment.TvHomeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The app's start, as the launcher runs it, against the video API stand-in (stubs/) that Maven starts. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherReachesMainActivityWithTheHomeFeed() {
        val top = AppHost.launch(tv = false, seconds = 6)

        assertTrue("on top: ${top.javaClass.name}", top is MainActivity)
        val nav = top.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        // The home tab shows the stand-in's catalogue: recommended (level 9) and the category chips.
        val recommend = top.findViewById<RecyclerView>(R.id.rv_recommend)
        assertTrue("recommended items", (recommend.adapter?.itemCount ?: 0) > 0)
        assertTrue("category chips", top.findViewById<android.view.ViewGroup>(R.id.category_container).childCount > 0)
        assertEquals(View.GONE, top.findViewById<View>(R.id.error_layout).visibility)
        // App.onCreate ran every step: none of its guarded steps logged a failure.
        val appErrors = ShadowLog.getLogsForTag("App").filter { it.type >= Log.ERROR }
        assertTrue(appErrors.joinToString { it.msg + " " + it.throwable }, appErrors.isEmpty())
    }

    @Test
    fun tvLauncherReachesTvMainActivityWithItsHomeTab() {
        val top = AppHost.launch(tv = true, seconds = 6)

        assertTrue("on top: ${top.javaClass.name}", top is TvMainActivity)
        val shown = (top as TvMainActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue("shown: $shown", shown is TvHomeFragment)
        assertTrue(top.findViewById<View>(R.id.nav_home).isSelected)
    }
}
