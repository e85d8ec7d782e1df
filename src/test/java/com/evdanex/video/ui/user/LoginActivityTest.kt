/*
 * Builds LoginActivity, plays the site's part by setting cookies and calling the WebViewClient's
 * onPageFinished, then checks whether the activity finished with RESULT_OK and stored the user in
 * PreferenceHelper. Cookies are emptied before each test so one test's session cannot sign in the
 * next.
 */
package com.evdanex.video.ui.user

import android.app.Activity
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.evdanex.video.R
import com.evdanex.video.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric's WebView loads nothing, so each test plays the web page's part: the cookies the site sets at
 * sign-in and the client's page callback. The rest (cookie detection, the user API, storing the user) is the
 * app's own code against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * This is the process's shared cookie store, the same one the activity reads.
     */
    private val cookies = CookieManager.getInstance()

    @Before
    fun clearCookies() {
        // The null callback means the result of the removal is not awaited.
        cookies.removeAllCookies(null)
    }

    /**
     * Polls for up to 15 seconds and returns quietly on timeout, so the assertions after it report
     * any failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun signingInOnTheSiteStoresTheStandInUser() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // On create, the activity must have loaded its login page into the WebView.
        assertEquals(LoginActivity.LOGIN_URL, shadowOf(webView).lastLoadedUrl)

        // The site's part of signing in: its WordPress cookie and the MacCMS session cookies.
        cookies.setCookie(LoginActivity.HOME_URL, "wordpress_logged_in_5f2a=tester%7C1700600000")
        cookies.setCookie(LoginActivity.MACCMS_URL, "user_id=1")
        cookies.setCookie(LoginActivity.MACCMS_URL, "user_check=c0ffee1")
        // Reporting the home page as finished is what starts the app's cookie check.
        shadowOf(webView).webViewClient.onPageFinished(webView, LoginActivity.HOME_URL)

        // The user API call runs off the main thread, so the test polls until the activity
        // finishes.
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val prefs = PreferenceHelper(activity)
        assertTrue(prefs.isLoggedIn())
        assertEquals(1, prefs.userId)
        assertEquals("测试用户", prefs.userName)
        // A relative portrait is made absolute on the MacCMS site.
        assertEquals("https://v.videosite.example/upload/user/1.png", prefs.userAvatar)
    }

    @Test
    fun aPageWithoutTheWordPressCookieKeepsTheLoginForm() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)

        // The WordPress test cookie is not the logged-in cookie, so no sign-in may be detected.
        cookies.setCookie(LoginActivity.HOME_URL, "wordpress_test_cookie=WP%20Cookie%20check")
        shadowOf(webView).webViewClient.onPageFinished(webView, LoginActivity.LOGIN_URL)
        // A single pass runs whatever the callback posted.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(activity.isFinishing)
        // The WebView stays visible with the form still shown.
        assertEquals(android.view.View.VISIBLE, webView.visibility)
        assertFalse(PreferenceHelper(activity).isLoggedIn())
    }
}
