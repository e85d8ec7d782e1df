/*
 * Drives the phone app from launch through the user tab: AppHost.launch starts the main activity,
 * and the started login, register, favourite and history activities are taken from its shadow and
 * built with Robolectric. Sign-in and registration go through SiteBrowser on each activity's web
 * view, then the child's result code goes back to the main activity with receiveResult, and the
 * test checks the shown name, PreferenceHelper and the API. The favourites and history test sets
 * the cookies directly instead. Clearing history changes the server's data, so the clearedHistory
 * field tells the @After method to write the row back.
 */
package com.evdanex.video.ui.user

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.api.ApiService
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.host.AppHost
import com.evdanex.video.utils.PreferenceHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign-in, register, sign-out, favourites and history, each from the app's start through the user tab. */
@RunWith(RobolectricTestRunner::class)
class AccountFromStartTest {

    /**
     * Set just after the clear is confirmed and read by restoreTheStandInsHistory.
     */
    private var clearedHistory = false

    private fun userTab(): Activity {
        val main = AppHost.launch(tv = false, seconds = 4)
        // Selecting the menu item switches to the user tab; the idle lets its listener run.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_user
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** Starts the activity [from] asked for, as the host does. */
    private fun <T : Activity> opened(from: Activity, type: Class<T>): Pair<Intent, T> {
        // Takes the latest intent the activity started, so each call consumes one started
        // activity.
        val intent = shadowOf(from).nextStartedActivity
        // Checking the class first gives a clear failure when the wrong screen opens.
        assertEquals(type.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // Checks done before idling, and returns silently after 15 s.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun userName(main: Activity) = main.findViewById<TextView>(R.id.tv_user_name).text.toString()

    @Test
    fun signingInOnTheSiteShowsTheStandInUserAndSignOutClearsIt() {
        val main = userTab()
        main.findViewById<View>(R.id.btn_login).performClick()
        val (intent, login) = opened(main, LoginActivity::class.java)
        val site = SiteBrowser(login.findViewById(R.id.webView))

        // finishLoads must return a form; a null result fails here.
        val form = site.finishLoads()!!
        // Two wrong passwords first: the form's pages before the sign-in don't use up its checks.
        repeat(2) { assertTrue(site.submit(form, mapOf("log" to "tester", "pwd" to "wrong")).contains("用户名或密码错误")) }
        site.submit(form, mapOf("log" to "tester", "pwd" to "tester-pass"))
        // The app finds the site's cookie, opens the MacCMS user page, then asks the API for the user.
        site.waitFor { login.isFinishing }
        // Delivers the login activity's result code to the main activity, with no data intent.
        shadowOf(main).receiveResult(intent, shadowOf(login).resultCode, null)

        assertEquals("测试用户", userName(main))
        assertEquals(1, PreferenceHelper(main).userId)

        // While signed in, the same button signs out, as the asserts after it show.
        main.findViewById<View>(R.id.btn_login).performClick()
        assertEquals("未登录", userName(main))
        assertFalse(PreferenceHelper(main).isLoggedIn())
        // After sign-out the API must no longer answer with code 1.
        assertNotEquals(1, runBlocking { RetrofitClient.apiService.getUserInfo() }.code)
    }

    @Test
    fun registeringOnTheSiteSignsTheNewUserIn() {
        val main = userTab()
        main.findViewById<View>(R.id.btn_register).performClick()
        val (intent, register) = opened(main, RegisterActivity::class.java)
        val site = SiteBrowser(register.findViewById(R.id.webView))

        // The milliseconds modulo 1,000,000 give names such as viewer123456, so repeated runs are
        // unlikely to reuse a name.
        val name = "viewer${System.currentTimeMillis() % 1_000_000}"
        val form = site.finishLoads()!!
        // Two rejected forms first: the pages before the sign-up don't use up its checks.
        repeat(2) { site.submit(form, mapOf("user_login" to "x", "user_email" to "x@site.example", "user_pass" to "p")) }
        site.submit(form, mapOf("user_login" to name, "user_email" to "$name@site.example", "user_pass" to "pass-$name"))
        site.waitFor { register.isFinishing }
        shadowOf(main).receiveResult(intent, shadowOf(register).resultCode, null)

        assertEquals(name, userName(main))
        assertEquals(name, runBlocking { RetrofitClient.apiService.getUserInfo() }.info!!.userName)
    }

    @Test
    fun theUserTabOpensTheStandInFavouritesAndHistory() {
        // The API session a sign-in leaves behind (the sign-in itself is the first test).
        CookieManager.getInstance().setCookie(ApiService.BASE_URL, "user_id=1")
        CookieManager.getInstance().setCookie(ApiService.BASE_URL, "user_check=c0ffee1")
        val main = userTab()
        // Waits for the API to fill in the user's name before opening lists.
        idleUntil { userName(main) == "测试用户" }

        main.findViewById<View>(R.id.layout_favorite).performClick()
        val (_, favorites) = opened(main, FavoriteActivity::class.java)
        val favoriteList = favorites.findViewById<RecyclerView>(R.id.rv_favorites)
        idleUntil { (favoriteList.adapter?.itemCount ?: 0) > 0 }
        // Manual measure and layout create the view holders that findViewHolderForAdapterPosition
        // reads.
        favoriteList.measure(0, 0); favoriteList.layout(0, 0, 1080, 1920)
        assertEquals("星际远航", favoriteList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_name).text)

        // History opens from the toolbar's button as from the user tab.
        main.findViewById<View>(R.id.btn_history).performClick()
        // This also consumes that started intent, so opened below gets the one from
        // layout_history.
        assertEquals(WatchHistoryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<View>(R.id.layout_history).performClick()
        val (_, history) = opened(main, WatchHistoryActivity::class.java)
        val historyList = history.findViewById<RecyclerView>(R.id.rv_history)
        idleUntil { (historyList.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, historyList.adapter!!.itemCount)

        history.findViewById<View>(R.id.btn_clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Set before waiting, so @After restores the row even if the wait or asserts fail.
        clearedHistory = true
        idleUntil { historyList.adapter!!.itemCount == 0 }
        // The server's list must be empty as well, not only the screen.
        assertEquals(0, runBlocking { RetrofitClient.apiService.getWatchHistory(1, 100) }.info!!.list.size)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.tv_empty).visibility)
    }

    @After
    fun restoreTheStandInsHistory() {
        // Saves video 5's history entry again so the other tests find it.
        if (clearedHistory) runBlocking { RetrofitClient.apiService.saveWatchHistory(5, "长安风云", "第2集", 1, 2) }
    }
}
