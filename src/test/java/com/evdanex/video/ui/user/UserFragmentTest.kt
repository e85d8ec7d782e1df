package com.evdanex.video.ui.user

import android.os.Looper
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.evdanex.video.R
import com.evdanex.video.data.api.ApiService
import com.evdanex.video.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserFragmentTest {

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
    fun theUserTabShowsTheSignedInUserAndSignOutClearsIt() {
        // The API session a sign-in leaves behind.
        val cookies = CookieManager.getInstance()
        cookies.setCookie(ApiService.BASE_URL, "user_id=1")
        cookies.setCookie(ApiService.BASE_URL, "user_check=c0ffee1")

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its views can be found on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, UserFragment()).commitNow()
        val name = activity.findViewById<TextView>(R.id.tv_user_name)
        val login = activity.findViewById<Button>(R.id.btn_login)

        // onResume asks user/get_info and shows the stand-in's user.
        waitFor { name.text == "测试用户" }
        assertEquals("测试用户", name.text)
        assertEquals("退出登录", login.text)

        // The assertions follow straight after the click with no wait, so sign-out must finish on
        // the main thread within the click.
        login.performClick()
        assertEquals("未登录", name.text)
        assertEquals("登录", login.text)
        assertFalse(PreferenceHelper(activity).isLoggedIn())
        // Sign-out must remove every cookie for the API base URL.
        assertNull(cookies.getCookie(ApiService.BASE_URL))
    }
}
