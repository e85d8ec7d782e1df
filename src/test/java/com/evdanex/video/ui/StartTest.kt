/*
 * Drives the app's launch under Robolectric and checks where it lands. The phone launch goes from
 * SplashActivity to MainActivity with the home tab filled, the TV launch ends in TvMainActivity,
 * and MainActivity forwards to the TV screen when the UI mode is television. Each test gets its
 * activity from AppHost.launch or builds one with Robolectric.buildActivity. It then runs the main
 * looper with idle or idleFor so that posted work and fragment transactions finish before it
 * asserts. Catalogue content arrives asynchronously, so those checks poll through assertSettles.
 */
package com.evdanex.video.ui

import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.host.assertSettles
import com.evdanex.video.ui.download.DownloadFragment
import com.evdanex.video.ui.home.HomeFragment
import com.evdanex.video.ui.tools.ToolsFragment
import com.evdanex.video.ui.tv.TvMainActivity
import com.evdanex.video.ui.tv.fragment.TvAppsFragment
import com.evdanex.video.ui.tv.fragment.TvUserFragment
import com.evdanex.video.ui.user.UserFragment
import com.evdanex.video.ui.tv.fragment.TvHomeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The app's start, as the launcher runs it, against the video API stand-in (stubs/) that Maven starts. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensTheSplashFirst() {
        // With zero seconds the activity returned must still be the splash, and its decor view's
        // text must contain the quoted title string.
        val splash = AppHost.launch(tv = false, seconds = 0)
        assertTrue("on top: ${splash.javaClass.name}", splash is SplashActivity)
        assertTrue(AppHost.viewTree(splash.window.decorView).contains("\"EvdaNex 影视\""))
    }

    @Test
    fun launcherReachesMainActivityWithTheHomeFeed() {
        // Six seconds is passed here, and the checks below require MainActivity on top rather than
        // the splash.
        val top = AppHost.launch(tv = false, seconds = 6)

        assertTrue("on top: ${top.javaClass.name}", top is MainActivity)
        val nav = top.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        // The home tab shows the stand-in's catalogue: recommended (level 9) and the category chips.
        val recommend = top.findViewById<RecyclerView>(R.id.rv_recommend)
        // The adapter may be null or empty until the feed loads, hence the zero fallback inside
        // the polling check.
        assertSettles(true) { (recommend.adapter?.itemCount ?: 0) > 0 }
        assertSettles(true) { top.findViewById<android.view.ViewGroup>(R.id.category_container).childCount > 0 }
        // A hidden error layout shows the feed load did not take its failure branch.
        assertEquals(View.GONE, top.findViewById<View>(R.id.error_layout).visibility)
        // App.onCreate ran every step: none of its guarded steps logged a failure.
        val appErrors = ShadowLog.getLogsForTag("App").filter { it.type >= Log.ERROR }
        // Any record at ERROR or above under the tag "App" fails the test; each record's message
        // and throwable form the failure text.
        assertTrue(appErrors.joinToString { it.msg + " " + it.throwable }, appErrors.isEmpty())

        // Each bottom tab opens its screen.
        val host = (top as MainActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Home comes last, so the loop also proves that returning to the start destination works
        // after visiting the other tabs.
        for ((item, screen) in listOf(
            R.id.navigation_download to DownloadFragment::class.java,
            R.id.navigation_tools to ToolsFragment::class.java,
            R.id.navigation_user to UserFragment::class.java,
            R.id.navigation_home to HomeFragment::class.java
        )) {
            // Setting selectedItemId goes through the navigation listener as a tap would; the idle
            // lets the navigation transaction finish before the primary navigation fragment is
            // read.
            nav.selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
            val shown = host.childFragmentManager.primaryNavigationFragment
            // Both the fragment type and an inflated view are required, so a fragment that is
            // attached but has no view yet fails.
            assertTrue("$item shows $shown", screen.isInstance(shown) && shown!!.view != null)
        }
    }

    @Test
    fun aSplashRecreatedBeforeItMovesOnStillOpensTheMainScreen() {
        // A rotation while the splash waits recreates it; the new one must still lead to the main screen.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().recreate().get()
        // Advances the main looper's clock by two seconds so that delayed work posted by the
        // recreated instance runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))

        // Safe calls turn "nothing started" into a plain mismatch against null rather than an
        // exception.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun tvLauncherReachesTvMainActivityWithItsHomeTab() {
        val top = AppHost.launch(tv = true, seconds = 6)

        assertTrue("on top: ${top.javaClass.name}", top is TvMainActivity)
        val shown = (top as TvMainActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue("shown: $shown", shown is TvHomeFragment)
        assertTrue(top.findViewById<View>(R.id.nav_home).isSelected)

        // The apps and user tabs open their screens.
        top.findViewById<View>(R.id.nav_apps).performClick()
        // Each click is followed by an idle so the fragment replacement is committed before the
        // container is queried.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(top.supportFragmentManager.findFragmentById(R.id.fragment_container) is TvAppsFragment)
        top.findViewById<View>(R.id.nav_user).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(top.supportFragmentManager.findFragmentById(R.id.fragment_container) is TvUserFragment)
    }

    @Test
    fun mainActivityHandsOverToTheTvScreenOnATelevision() {
        val app = RuntimeEnvironment.getApplication()
        // The television mode is set before the activity is built, because the hand-off must
        // already have happened by the end of setup(), with no idling afterwards.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(TvMainActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun backOnTheHomeTabAsksBeforeLeavingAndLeavesOnConfirm() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // On the home tab, back must open a confirmation dialog instead of finishing the activity.
        @Suppress("DEPRECATION")
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(!main.isFinishing)

        // The positive button confirms leaving; once the looper runs the click handling, the
        // activity is finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }
}
