package com.evdanex.video.ui.user

import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.api.ApiService
import com.evdanex.video.data.api.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoriteActivityTest {

    /**
     * Polls for up to 15 seconds, giving the main looper and background calls time, and returns
     * quietly on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Before
    fun signedIn() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(ApiService.BASE_URL, "user_id=1")
        cookies.setCookie(ApiService.BASE_URL, "user_check=c0ffee1")
    }

    private fun favoriteIds() = runBlocking {
        // Reads the ids on page 1 with a page size of 100, straight from the API rather than from
        // the activity.
        RetrofitClient.apiService.getFavorites(1, 100).info!!.list.map { it.vodId }
    }

    @After
    fun restoreTheStandInsFavourite() {
        // toggleFavorite flips the state, so it is called only when 1 is absent. Calling it when 1
        // is present would remove it.
        if (1 !in favoriteIds()) runBlocking { RetrofitClient.apiService.toggleFavorite(1) }
    }

    @Test
    fun removingAFavouriteRemovesItOnTheServer() {
        assertTrue(1 in favoriteIds())
        val activity = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_favorites)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // Without measure and layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView

        row.findViewById<View>(R.id.btn_delete).performClick()

        // Waits for both the server and the list, since either can lag behind the other.
        waitFor { 1 !in favoriteIds() && list.adapter!!.itemCount == 0 }
        assertEquals(emptyList<Int>(), favoriteIds().filter { it == 1 })
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty).visibility)
    }
}
