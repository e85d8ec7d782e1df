/*
 * Drives the novel reader as a user would under Robolectric. Each test starts the app once through
 * AppHost, taps the tools tab's tile, and builds YangshiActivity from the Intent that tap records.
 * Helpers read text from the visible fragment's view tree and tap a text's clickable ancestor.
 * Between steps they let real time pass while the looper clock moves, so responses arrive.
 * Assertions read adapter items, view text, the WebView's last URL and NovelStore progress.
 */
package com.evdanex.video.ui.novel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.host.assertSettles
import com.evdanex.video.ui.tools.MiniProgramAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Tools tab → 看小说 → the reader against the reader API stand-in (reader.example, the default base_url). */
@RunWith(RobolectricTestRunner::class)
class NovelFromStartTest {

    private lateinit var main: Activity

    /**
     * Each of the seconds*10 passes sleeps 100 ms for background threads and moves the looper
     * clock the same 100 ms. So settle(2) is 20 passes, about two seconds.
     */
    private fun settle(seconds: Int) = repeat(seconds * 10) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** The tools tab's 看小说 tile, tapped as a user does; the app's start on the first call. */
    private fun open(): ActivityController<YangshiActivity> {
        // The ::main check means only the first open() of a test launches the app. A second call
        // reuses it and only taps the tile again.
        if (!::main.isInitialized) main = AppHost.launch(tv = false, seconds = 4)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_tools
        shadowOf(Looper.getMainLooper()).idle()
        // A RecyclerView binds holders only after layout, so the list is measured and laid out at
        // 1080 by 4000 before findViewHolderForAdapterPosition can return the tile.
        val tools = main.findViewById<RecyclerView>(R.id.rv_mini_programs).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        // indexOfFirst gives -1 when no tile has that name. findViewHolderForAdapterPosition then
        // returns null, and the !! fails the test.
        val tile = (tools.adapter as MiniProgramAdapter).getItems().indexOfFirst { it.name == "看小说" }
        tools.findViewHolderForAdapterPosition(tile)!!.itemView.performClick()
        // The click only records the Intent and starts nothing. The activity is built from that
        // Intent and taken to resumed with setup().
        val sent: Intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(YangshiActivity::class.java, sent).setup()
    }

    /**
     * The page is the last visible fragment, so a pushed detail or reader page wins over the
     * bookstore under it. last throws NoSuchElementException if none is visible.
     */
    private fun YangshiActivity.page(): View = supportFragmentManager.fragments.last { it.isVisible }.requireView()

    /**
     * Collects visible TextView text depth first. A hidden view drops its whole subtree, and an
     * EditText counts because it is a TextView.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        // The list is laid out at 1080 by 6000 so its rows exist as children. Only the attached
        // rows are read, not every adapter item.
        v is RecyclerView -> { v.measure(0, 0); v.layout(0, 0, 1080, 6000); (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Taps [text] once the page shows it (most pages fill from a request). */
    private fun YangshiActivity.tap(text: String) {
        // Matches exact text on a visible TextView that is not an EditText, depth first. The first
        // match in view order wins, and a word typed into a search field never matches.
        fun find(v: View): View? = if (v is TextView && v !is EditText && v.text.toString() == text && v.visibility == View.VISIBLE) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Waits for the text but swallows the timeout, so the next line fails instead and its
        // message lists the page's texts. Calling texts(page()) inside also lays lists out, so
        // their rows can match.
        runCatching { assertSettles(true) { texts(page()); find(page()) != null } }
        val view = find(page()) ?: throw AssertionError("no \"$text\" in ${texts(page())}")
        // A row of a list takes the tap, as a finger on its text would.
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // One second for whatever the tap opens or loads.
        settle(1)
    }

    /**
     * For views with an id: clicked at once without waiting for them, then one second to settle.
     */
    private fun YangshiActivity.tapId(id: Int) { page().findViewById<View>(id).performClick(); settle(1) }

    /**
     * Reads the grid adapter's items rather than drawn rows, so books off screen count too.
     */
    private fun YangshiActivity.names(): List<String> =
        (page().findViewById<RecyclerView>(R.id.rv_books).adapter as BookGridAdapter).currentItems().map { it.bookName }

    @Test
    fun theRankBoardOfAGenderAndCategoryListsItsBooks() {
        val novel = open().get()
        // The default board shows these five in this order. Choosing 女生 and then 宫斗宅斗 narrows it
        // to two.
        assertSettles(listOf("星海远航", "都市修真录", "山河旧梦", "剑起青云（漫画版）", "长街灯火")) { novel.names() }
        novel.tap("女生")
        novel.tap("宫斗宅斗")
        assertSettles(listOf("宫墙柳", "侯府嫡女")) { novel.names() }
        novel.tap("新书榜")
        // 新书榜 returns the same two books in the other order, which shows the board choice changes
        // the result.
        assertSettles(listOf("侯府嫡女", "宫墙柳")) { novel.names() }
    }

    @Test
    fun leavingABookWhileItsChaptersLoadReturnsToTheBookstore() {
        // A coroutine's failure reaches the thread's handler, where a device would close the app.
        val crashes = mutableListOf<Throwable>()
        // Replaces the test thread's handler, so an exception that reaches it is collected instead
        // of ending the run.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val novel = open().get()
        novel.tap("星海远航")
        // Back is pressed right after 阅读 is tapped, before the chapters can arrive, so the load is
        // still running when its page goes away.
        novel.page().findViewById<View>(R.id.btn_read).performClick()
        novel.onBackPressedDispatcher.onBackPressed()
        settle(2)
        // Removed before the asserts, so a failing assert is reported normally.
        Thread.currentThread().uncaughtExceptionHandler = null

        assertEquals(emptyList<Throwable>(), crashes)
        // The bookstore grid is on top again, with the book it opened with first.
        assertEquals("星海远航", novel.names().first())
    }

    @Test
    fun theTvAppsGridOpensTheBookstore() {
        // The TV launch has no tools tab. Its apps grid holds the same tile, which starts
        // YangshiActivity the same way.
        val tv = AppHost.launch(tv = true, seconds = 5)
        tv.findViewById<View>(R.id.nav_apps).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Laid out at 1920 by 2000 so the grid's rows exist. The row whose texts include 看小说 takes
        // the click itself.
        val apps = tv.findViewById<RecyclerView>(R.id.rv_apps).apply { measure(0, 0); layout(0, 0, 1920, 2000) }
        (0 until apps.childCount).map { apps.getChildAt(it) }
            .first { (texts(it)).contains("看小说") }.performClick()
        val sent: Intent = shadowOf(tv).nextStartedActivity
        val novel = Robolectric.buildActivity(YangshiActivity::class.java, sent).setup().get()
        assertSettles("星海远航") { novel.names().first() }
    }

    @Test
    fun searchFindsABookByTitleAndTheNovelTabLeavesMangaOut() {
        val novel = open().get()
        novel.findViewById<View>(R.id.btn_tab_search).performClick()
        settle(1)
        // Sets the field, then taps the search button through tapId, which waits one second.
        fun search(word: String) { novel.page().findViewById<EditText>(R.id.et_search).setText(word); novel.tapId(R.id.btn_search) }
        search("")
        // An empty word only shows a toast.
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast())
        search("长街灯火")
        assertSettles("长街灯火") { texts(novel.page().findViewById(R.id.rv_results)).first() }
        search("剑起青云")
        // Under the default tab the comic edition is left out, so this word finds nothing.
        // chip_all widens the search and the same word finds it.
        assertSettles(listOf("未找到相关书籍")) { texts(novel.page().findViewById(R.id.layout_empty)) }
        novel.tapId(R.id.chip_all)
        assertSettles("剑起青云（漫画版）") { texts(novel.page().findViewById(R.id.rv_results)).first() }
    }

    @Test
    fun theReaderShowsParagraphsWithTheirCommentsAndStopsAtALockedChapter() {
        val novel = open().get()
        novel.findViewById<View>(R.id.btn_tab_search).performClick()
        settle(1)
        novel.page().findViewById<EditText>(R.id.et_search).setText("长街灯火")
        novel.tapId(R.id.btn_search)
        assertSettles("长街灯火") { texts(novel.page().findViewById(R.id.rv_results)).first() }
        novel.tap("长街灯火")
        novel.tapId(R.id.btn_chapters)
        // Keeps chapter rows, which start with 第, and locked rows, which carry the 🔒 prefix. The
        // third chapter is locked.
        assertSettles(listOf("第一章 面馆", "第二章 雨夜", "🔒 第三章 旧账")) { texts(novel.page()).filter { it.startsWith("第") || it.startsWith("🔒") } }
        novel.tap("第一章 面馆")
        // Paragraph texts alternate with their comment badge counts. 1/3 is chapter one of three.
        assertSettles(true) { texts(novel.page()).containsAll(listOf("清晨五点，长街还没醒，老周的面馆已经亮起了灯。", "1", "第一位客人推门进来时，外面下起了小雨。", "2", "1/3")) }
        // Opening chapter one stores progress for book 7101 as the pair 0 to 0.
        assertEquals(0 to 0, NovelStore.getInstance(novel).getProgress("7101"))

        novel.tap("2") // the third paragraph's comment badge
        val web = novel.page().findViewById<WebView>(R.id.web_view)
        // The badge opens a WebView whose page query carries the book, the chapter and a
        // zero-based paragraph index. The third paragraph gives paraIndex=2.
        assertEquals("https://reader.example/api/ssr/comment-page?bookId=7101&chapterId=710101&paraIndex=2", shadowOf(web).lastLoadedUrl)
        novel.onBackPressedDispatcher.onBackPressed(); settle(1)

        novel.tap("段评")
        // The 段评 page heads with the count and shows each reply on its own line under its comment.
        assertSettles(true) { texts(novel.page()).containsAll(listOf("段评 · 3 条", "开头好有画面感", "回复：\n· 同感，像在看电影", "肯定是男主")) }
        novel.onBackPressedDispatcher.onBackPressed(); settle(1)

        novel.tap("下一章")
        assertSettles("第二章 雨夜") { novel.page().findViewById<TextView>(R.id.tv_chapter_title).text.toString() }
        novel.tap("下一章")
        // The third chapter is locked, so the reader shows the paid-chapter notice instead of
        // text.
        assertSettles(true) { texts(novel.page()).contains("本章为付费章节，暂无法阅读") }
    }

    @Test
    fun aShelvedBookReopensAtTheSavedChapter() {
        val first = open()
        val novel = first.get()
        novel.tap("女生")
        novel.tap("宫墙柳")
        // The book is shelved first, so the shelf tab lists it after this activity is destroyed.
        novel.tapId(R.id.btn_shelf)
        novel.tapId(R.id.btn_read)
        novel.tap("下一章")
        assertSettles("第二章 浣衣局") { novel.page().findViewById<TextView>(R.id.tv_chapter_title).text.toString() }
        // Only this YangshiActivity is destroyed. The next open() reuses main and builds a new
        // one, so the chapter it shows comes from what was stored.
        first.pause().stop().destroy()

        val again = open().get()
        again.findViewById<View>(R.id.btn_tab_shelf).performClick()
        settle(1)
        again.tap("宫墙柳")
        again.tapId(R.id.btn_read)
        // 2/2 means the second of two chapters: the saved one, not the first.
        assertSettles("2/2") { again.page().findViewById<TextView>(R.id.tv_progress).text.toString() }
        assertSettles(true) { texts(again.page()).contains("浣衣局的水很冷，冷到手指没有知觉。") }
    }
}
