/*
 * Walks the radio feature from the app's start and from its search and TV screens. The first test
 * launches the host, switches the bottom navigation to the tools tab and taps the 收音机 tile. It
 * then builds RadioActivity from the intent that click sent. The first two hot station names are
 * compared, and a tap on the first row must make that station the player's current one. The second
 * test submits a search query and checks both the results and the saved keyword chip. It also
 * opens the hot category on TvRadioActivity.
 */
package com.evdanex.video.ui.radio

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.host.assertSettles
import com.evdanex.video.ui.tools.MiniProgramAdapter
import androidx.appcompat.widget.SearchView
import com.evdanex.video.ui.tv.radio.TvRadioActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Tools tab → 收音机 → the hot tab lists the directory stand-in's stations, most clicked first, and a tap plays one. */
@RunWith(RobolectricTestRunner::class)
class RadioFromStartTest {

    @Test
    fun theHotTabListsTheDirectorysStationsAndPlaysOne() {
        val main = AppHost.launch(tv = false, seconds = 4)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_tools
        shadowOf(Looper.getMainLooper()).idle()
        val tools = main.findViewById<RecyclerView>(R.id.rv_mini_programs)
        // RecyclerView creates view holders only on layout. So the list is measured and laid out
        // tall enough for every tile before findViewHolderForAdapterPosition is used.
        tools.measure(0, 0); tools.layout(0, 0, 1080, 4000)
        // The tile is found by its name rather than a fixed index, so a reordered tools list does
        // not break the test.
        val tile = (tools.adapter as MiniProgramAdapter).getItems().indexOfFirst { it.name == "收音机" }
        tools.findViewHolderForAdapterPosition(tile)!!.itemView.performClick()
        // Robolectric records the started intent without starting the activity. It is read back
        // here and used to build RadioActivity by hand.
        val sent: Intent = shadowOf(main).nextStartedActivity

        val radio = Robolectric.buildActivity(RadioActivity::class.java, sent).setup().get()
        val list = radio.findViewById<RecyclerView>(R.id.recycler_view)
        assertSettles(listOf("中国之声新闻", "都市流行音乐")) { names(list).take(2) }

        // Laid out again after the list has settled, so the first row has a view holder to click.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // getInstance returns the same manager the activity played through, so its current station
        // reflects the click.
        assertSettles("中国之声新闻") { RadioPlayerManager.getInstance(radio).currentStation?.name }
    }

    @Suppress("UNCHECKED_CAST")
    private fun names(list: RecyclerView) = (list.adapter as ListAdapter<RadioStation, *>).currentList.map { it.name }

    @Test
    fun searchByNameAndTheTvHotCategoryComeFromTheDirectory() {
        val search = Robolectric.buildActivity(SearchRadioActivity::class.java).setup().get()
        // Passing true submits the query as if the user pressed search.
        search.findViewById<SearchView>(R.id.search_view).setQuery("爵士", true)
        assertSettles(listOf("经典爵士电台")) { names(search.findViewById(R.id.recycler_view)) }
        // The keyword is kept and shown in the search history.
        val history = search.findViewById<com.google.android.material.chip.ChipGroup>(R.id.chip_group_history)
        // The newest keyword is the first chip in the history group.
        assertEquals("爵士", (history.getChildAt(0) as android.widget.TextView).text.toString())

        val tv = Robolectric.buildActivity(TvRadioActivity::class.java).setup().get()
        tv.findViewById<android.view.View>(R.id.btn_category_hot).performClick()
        val rows = tv.findViewById<RecyclerView>(R.id.rv_stations)
        // Measure and layout run inside the block, so each evaluation lays out rows that arrived
        // since the last one.
        assertSettles("中国之声新闻") { rows.apply { measure(0, 0); layout(0, 0, 1920, 4000) }
            .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.TextView>(R.id.tv_name).text.toString() }
    }
}
