package com.evdanex.video.ui.novel

import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The reader's repository against a loopback reader API whose address is NovelStore's base_url
 * setting, handed to FqnovelRetrofitClient as YangshiActivity does.
 */
@RunWith(RobolectricTestRunner::class)
class NovelRepoTest {

    private lateinit var server: HttpServer

    private fun book(id: String, name: String, reads: Long, gender: Int, cat: String) = JsonObject().apply {
        addProperty("book_id", id); addProperty("book_name", name); addProperty("author", "作者$id")
        addProperty("read_count", reads); addProperty("gender", gender); addProperty("categoryId", cat)
    }

    private val books = listOf(
        book("1", "山河旧梦", 500, 1, "1"), book("2", "星海远航", 900, 1, "8"),
        book("3", "长街灯火", 300, 1, "1"), book("4", "宫墙柳", 700, 0, "24")
    )

    private fun reply(ex: HttpExchange, data: JsonObject) {
        val body = JsonObject().apply { addProperty("code", 0); addProperty("message", "ok"); add("data", data) }
            .toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/fqsearch/books") { ex ->
            val q = query(ex)["query"].orEmpty()
            reply(ex, JsonObject().apply { add("books", JsonArray().apply { books.filter { q in it["book_name"].asString }.forEach { add(it) } }) })
        }
        server.createContext("/api/fqnovel/rank/board") { ex ->
            val q = query(ex)
            val list = books.filter { it["gender"].asInt.toString() == q["gender"] && it["categoryId"].asString == q["categoryId"] }
            reply(ex, JsonObject().apply { add("books", JsonArray().apply { list.forEach { add(it) } }); addProperty("total", list.size) })
        }
        server.createContext("/api/fqsearch/chapters/") { ex ->
            reply(ex, JsonParser.parseString("""{"chapters":[{"item_id":"c1","title":"第一章"},{"item_id":"c2","title":"第二章","locked":true}]}""").asJsonObject)
        }
        server.createContext("/api/fqnovel/chapter/enriched/") { ex ->
            reply(ex, JsonParser.parseString("""{"title":"第一章","isFree":true,"content":"<p>第一段</p><p>第二段</p>","paraCommentCounts":{"1":4}}""").asJsonObject)
        }
        server.start()
        val store = NovelStore.getInstance(RuntimeEnvironment.getApplication())
        store.setBaseUrl("http://127.0.0.1:${server.address.port}/")
        FqnovelRetrofitClient.setBaseUrl(store.baseUrl)
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun searchFindsABookByTitleAndAnUnknownTitleFindsNone() = runBlocking {
        val found = NovelRepo.search("星海", 0)
        assertEquals(listOf("2"), found.map { it.bookId })
        assertEquals("星海远航", found[0].bookName)
        assertTrue(NovelRepo.search("不存在的书", 0).isEmpty())
    }

    @Test
    fun theWholeBoardMergesTheGendersCategoriesByReaders() = runBlocking {
        val board = NovelRepo.rankCategoryBoard(1, 2)
        assertEquals(listOf("2", "1", "3"), board.map { it.bookId })
        assertEquals(listOf("4"), NovelRepo.rankCategoryBoard(0, 2).map { it.bookId })
    }

    @Test
    fun chaptersKeepTheirLockAndTheReaderSplitsParagraphsWithCommentCounts() = runBlocking {
        val chapters = NovelRepo.chapters("1")
        assertEquals(listOf(false, true), chapters.map { it.locked })
        val chapter = NovelRepo.readerChapter("1", chapters[0].chapterId)
        assertEquals(listOf("第一段", "第二段"), chapter.paragraphs.map { it.text })
        assertEquals(listOf(0, 4), chapter.paragraphs.map { it.badgeCount })
    }

    private fun texts(v: android.view.View): List<String> = when (v) {
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is android.widget.TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun theReaderShowsTheChapterAndSavesProgressButNotALockedChapter() {
        val activity = org.robolectric.Robolectric.buildActivity(YangshiActivity::class.java).setup().get()
        val chapters = runBlocking { NovelRepo.chapters("1") }
        activity.goReader("1", "山河旧梦", chapters, 0, NovelBook.fromJson(books[0]))
        val container = { activity.findViewById<android.view.ViewGroup>(com.evdanex.video.R.id.content_container) }
        waitFor { container()?.let { "第二段" in texts(it) } == true }
        val shown = texts(container())
        assertTrue(shown.toString(), "第一段" in shown && "第二段" in shown && "4" in shown)
        assertEquals(0 to 0, NovelStore.getInstance(activity).getProgress("1"))

        activity.goReader("1", "山河旧梦", chapters, 1, null)
        waitFor { activity.findViewById<android.view.ViewGroup>(com.evdanex.video.R.id.content_container)?.let { "本章为付费章节，暂无法阅读" in texts(it) } == true }
        assertTrue("本章为付费章节，暂无法阅读" in texts(activity.window.decorView))
    }

    @Test
    fun aShelvedBookComesBackWhole() {
        val store = NovelStore.getInstance(RuntimeEnvironment.getApplication())
        val b = NovelBook.fromJson(books[0])
        store.addToShelf(b)
        assertEquals(b, store.getShelf().first())
        store.saveProgress(b.bookId, 3, 120)
        assertEquals(3 to 120, store.getProgress(b.bookId))
        store.removeFromShelf(b.bookId)
        assertFalse(store.isInShelf(b.bookId))
    }
}
