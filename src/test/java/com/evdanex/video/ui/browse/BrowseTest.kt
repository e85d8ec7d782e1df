/*
 * Opens each catalogue screen directly with a hand-built Intent and checks what it lists once the
 * API responses arrive. It covers type and area filters, title and actor search, actor and news
 * pages, the category tab, and the TV versions of filter, actor, search and news. start builds any
 * activity with the intent retargeted to it, and items reads the list last submitted to a
 * ListAdapter-backed RecyclerView. List checks poll through assertSettles, and tap checks read the
 * started intent from the activity's shadow.
 */
package com.evdanex.video.ui.browse

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.host.assertSettles
import com.evdanex.video.data.model.Actor
import com.evdanex.video.data.model.Vod
import com.evdanex.video.ui.MainActivity
import com.evdanex.video.ui.actor.ActorDetailActivity
import com.evdanex.video.ui.filter.FilterActivity
import com.evdanex.video.ui.news.NewsDetailActivity
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.ui.search.SearchActivity
import com.evdanex.video.ui.tv.TvActorDetailActivity
import com.evdanex.video.ui.tv.TvFilterActivity
import com.evdanex.video.ui.tv.TvNewsDetailActivity
import com.evdanex.video.ui.tv.TvSearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The catalogue screens against the video API stand-in (stubs/data/video.json), which Maven starts. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    /**
     * setClass overwrites the intent's component, so callers supply only extras; with no argument
     * an empty Intent is used. setup() runs create through resume, so loading has already begun
     * when this returns.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    /**
     * Reads currentList, the submitted data, not the rows on screen; the element type is unchecked
     * at runtime, so a wrong T fails only when an element is used as that type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> items(list: RecyclerView): List<T> = (list.adapter as ListAdapter<T, *>).currentList

    @Test
    fun theNewsAndActorTypesListArticlesAndActors() {
        // One FilterActivity and one list view serve both types; only the element class read from
        // the adapter differs, Art here and Actor below.
        val news = start(FilterActivity::class.java, Intent().putExtra("type_id", 8))
        assertSettles(4) { items<com.evdanex.video.data.model.Art>(news.findViewById(R.id.rv_vod_list)).size }

        val actors = start(FilterActivity::class.java, Intent().putExtra("type_id", 9))
        assertSettles("林远") { items<Actor>(actors.findViewById(R.id.rv_vod_list)).first().name }
    }

    @Test
    fun filterByTypeAndAreaListsOnlyThatAreasVideos() {
        // Both extras are set, so the one expected title must match type 1 and the quoted area at
        // once.
        val filter = start(FilterActivity::class.java, Intent().putExtra("type_id", 1).putExtra("area", "日本"))
        assertSettles(listOf("樱花之约")) { items<Vod>(filter.findViewById(R.id.rv_vod_list)).map { it.name } }
        // The count text must agree with the single listed item.
        assertEquals("共 1 个影片", filter.findViewById<TextView>(R.id.tv_result_count).text.toString())
        // The type's class/area/year options come from the server's class list.
        assertSettles(true) { filter.findViewById<com.google.android.material.chip.ChipGroup>(R.id.chip_group_area).childCount > 1 }

        // A tap on a video sends the player its id and name.
        filter.findViewById<RecyclerView>(R.id.rv_vod_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row click must start PlayerActivity with vod_id 4, the id of the only listed title.
        val sent = shadowOf(filter).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, sent.component?.className)
        assertEquals(4, sent.getIntExtra("vod_id", 0))
    }

    @Test
    fun searchShowsMatchingTitlesAndKeepsTheKeyword() {
        val search = start(SearchActivity::class.java, Intent().putExtra("keyword", "长安"))
        // A keyword given as an extra starts the search at once, with no typing or button press.
        assertSettles(listOf("长安风云")) { items<Vod>(search.findViewById(R.id.rv_results)).map { it.name } }
        // The searched keyword must also be stored in the preference helper's search history.
        assertTrue(App.instance.preferenceHelper.getSearchHistory().contains("长安"))
    }

    @Test
    fun searchWithNoMatchFallsBackToTheActorsWorksAndSaysSo() {
        // This keyword matches no title; the expected toast below and the empty list mean the
        // fallback must not fill rv_results.
        val search = start(SearchActivity::class.java, Intent().putExtra("keyword", "不存在的片名"))
        assertSettles("未找到该演员参演的影片") { ShadowToast.getTextOfLatestToast() }
        assertTrue(items<Vod>(search.findViewById(R.id.rv_results)).isEmpty())
    }

    @Test
    fun searchingActorsListsThemAndOpensTheActorPage() {
        val search = start(SearchActivity::class.java)
        // Tab index 1 switches to actor search, whose results go to rv_actor_results instead of
        // rv_results.
        search.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        search.findViewById<TextView>(R.id.et_search).text = "苏"
        search.findViewById<View>(R.id.btn_search).performClick()
        val actors = search.findViewById<RecyclerView>(R.id.rv_actor_results)
        assertSettles(listOf("苏晴")) { items<Actor>(actors).map { it.name } }
        actors.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val sent = shadowOf(search).nextStartedActivity
        assertEquals(ActorDetailActivity::class.java.name, sent.component?.className)
        // The actor page must receive actor_id 2, the id of the single match.
        assertEquals(2, sent.getIntExtra("actor_id", 0))
    }

    @Test
    fun actorPageShowsTheActorAndListsTheirWorks() {
        // Works are compared as a set, so their order is free; the name is read only after the
        // works have settled.
        val actor = start(ActorDetailActivity::class.java, Intent().putExtra("actor_id", 1))
        assertSettles(setOf("星际远航", "雨夜迷踪")) { items<Vod>(actor.findViewById(R.id.rv_actor_works)).map { it.name }.toSet() }
        assertEquals("林远", actor.findViewById<TextView>(R.id.tv_actor_name).text.toString())
    }

    @Test
    fun newsArticleRendersItsTitleAndBody() {
        val news = start(NewsDetailActivity::class.java, Intent().putExtra("art_id", 2))
        // The WebView shadow records the HTML last passed to loadDataWithBaseURL; the body must
        // contain the quoted headline text.
        assertSettles(true) { shadowOf(news.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data.contains("《长安风云》开机") }
    }

    @Test
    fun categoryTabShowsTheFirstTypesGrid() {
        val main = start(MainActivity::class.java)
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The id is looked up by name at runtime, not through R.id; getIdentifier returns 0 for an
        // unknown name, and navigate then throws.
        val category = main.resources.getIdentifier("navigation_category", "id", main.packageName)
        host.navController.navigate(category)
        // The grid must hold exactly ids 1 to 4, in any order.
        assertSettles(setOf(1, 2, 3, 4)) { items<Vod>(main.findViewById(R.id.rv_vod)).map { it.id }.toSet() }
        assertEquals(View.GONE, main.findViewById<View>(R.id.error_layout).visibility)
    }

    /**
     * The qualifiers give a 960x540 dp landscape screen in television UI mode, so the TV resource
     * variants are the ones inflated.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvFilterListsTheAreasVideosAndOpensTheTvActorPage() {
        // Same extras as the phone filter test with another type and area; only the one matching
        // title may appear.
        val filter = start(TvFilterActivity::class.java, Intent().putExtra("type_id", 2).putExtra("area", "韩国"))
        assertSettles(listOf("迷雾之城")) { items<Vod>(filter.findViewById(R.id.rv_vod_list)).map { it.name } }

        val actor = start(TvActorDetailActivity::class.java, Intent().putExtra("actor_id", 3))
        assertSettles(setOf("笑傲人生", "都市心跳")) { items<Vod>(actor.findViewById(R.id.rv_actor_works)).map { it.name }.toSet() }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvSearchFindsTitlesAndTvNewsShowsTheArticle() {
        // The TV search starts without a keyword; the text is typed into et_search and the button
        // clicked.
        val search = start(TvSearchActivity::class.java)
        search.findViewById<TextView>(R.id.et_search).text = "星际"
        search.findViewById<View>(R.id.btn_search).performClick()
        assertSettles(listOf("星际远航")) { items<Vod>(search.findViewById(R.id.rv_results)).map { it.name } }

        val news = start(TvNewsDetailActivity::class.java, Intent().putExtra("art_id", 1))
        // The TV article is checked through its toolbar title rather than a WebView.
        assertSettles("《星际远航》定档暑期") { news.findViewById<TextView>(R.id.tv_toolbar_title).text.toString() }
    }
}
