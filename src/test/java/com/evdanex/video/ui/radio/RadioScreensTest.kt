/*
 * Opens each radio screen under Robolectric, with favourites or history seeded first, and checks
 * what it lists or starts. Data is written through RadioHistoryManager or RadioFavoritesManager
 * before the activity is built, so the screen reads it when it is created. Navigation is checked
 * by reading back the intent each click started, without launching the target. The shared
 * RadioPlayerManager is released after every test.
 */
package com.evdanex.video.ui.radio

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evdanex.video.R
import com.evdanex.video.ui.tv.radio.TvRadioActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import android.widget.ListView
import android.view.ViewGroup

@RunWith(RobolectricTestRunner::class)
class RadioScreensTest {

    @After
    fun releasePlayer() {
        RadioPlayerManager.getInstance(RuntimeEnvironment.getApplication()).release()
    }

    /**
     * One fixed station reused by the seeding tests. Its uuid is what the detail intent must
     * carry.
     */
    private val station = RadioStation(stationuuid = "uuid-1", name = "测试电台", resolvedUrl = "http://streams.example/1.mp3", country = "China")

    @Test
    fun radioHomeHasThreeTabsAndTheMoreMenuOpensEachScreen() {
        val activity = Robolectric.buildActivity(RadioActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("热门", "最新", "中国"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The pager holds one page per tab.
        assertEquals(3, activity.findViewById<ViewPager2>(R.id.view_pager).adapter!!.itemCount)

        val expected = mapOf(
            "收藏" to FavoritesActivity::class.java,
            "历史" to HistoryActivity::class.java,
            "设置" to RadioSettingsActivity::class.java,
            "分类浏览" to BrowseActivity::class.java
        )
        // Each pass reopens the more menu before choosing the next item.
        for ((title, screen) in expected) {
            activity.findViewById<View>(R.id.btn_more).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The menu is shown as a PopupWindow, so it is fetched from the application shadow
            // rather than from the activity's views.
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            val list = findList(popup.contentView)!!
            // Items are matched by their text, so the menu's order does not matter.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
            list.performItemClick(list, position, list.adapter.getItemId(position))
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity consumes the intent, so each iteration reads only the one its
            // own click started.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
        }
    }

    /**
     * Searches depth-first for the first ListView under view and returns null when there is none.
     * The popup's list sits inside wrapper layouts.
     */
    private fun findList(view: View): ListView? {
        if (view is ListView) return view
        if (view is ViewGroup) (0 until view.childCount).forEach { i -> findList(view.getChildAt(i))?.let { return it } }
        return null
    }

    @Test
    fun historyScreenListsAPlayedStationUnderToday() {
        RadioHistoryManager(RuntimeEnvironment.getApplication()).addToHistory(station)
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_history)
        // Laid out so that view holders exist for the positions read below.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // One played station gives a 今天 header row plus its station row.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("今天", (rv.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text)
    }

    @Test
    fun longPressOnAStationOpensItsDetail() {
        RadioHistoryManager(RuntimeEnvironment.getApplication()).addToHistory(station)
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_history)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // Position 1 is the station row, since position 0 is the day header.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's first item opens StationDetailActivity for that station.
        dialog.listView.performItemClick(dialog.listView, 0, 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(StationDetailActivity::class.java.name, started.component!!.className)
        assertEquals("uuid-1", started.getStringExtra(StationDetailActivity.EXTRA_STATION_UUID))
    }

    @Test
    fun favouritesScreenListsTheFavourites() {
        RadioFavoritesManager(RuntimeEnvironment.getApplication()).addFavorite(station)
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun browseHasCountryLanguageAndTagPages() {
        val activity = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("国家", "语言", "标签"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun stationDetailWithoutAStationShowsTheErrorView() {
        // Built with no intent extras, so there is no station to load.
        val activity = Robolectric.buildActivity(StationDetailActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_container).visibility)
    }

    @Test
    fun tvRadioListsTheFavouritesCategory() {
        RadioFavoritesManager(RuntimeEnvironment.getApplication()).addFavorite(station)
        val activity = Robolectric.buildActivity(TvRadioActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The favourites category shows the one seeded station.
        activity.findViewById<View>(R.id.btn_category_favorite).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_stations)
        assertEquals(1, rv.adapter!!.itemCount)
    }
}
