/*
 * Turns reader API answers into NovelBook, NovelChapter, ReaderChapter and CommentEntry values.
 * Most methods call FqnovelApi and pass the Retrofit response through call and then requireData.
 * Lists are read under either a camelCase or a snake_case key. The rank board is the exception:
 * its URL is built by hand from the current base URL and its raw text is parsed here. Entries
 * without an id or text are dropped, so one bad item does not fail a whole list.
 */
package com.evdanex.video.ui.novel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The reader's data: every call goes to the API under FqnovelRetrofitClient's base URL and answers
 * Resp{code, message, data}; a failure throws with the server's message.
 */
object NovelRepo {

    /** The rank board is a plain GET outside FqnovelApi (RankBoardRawFetch). */
    val rankHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * This is a getter, not a stored value, so a base URL change in FqnovelRetrofitClient reaches
     * the very next call.
     */
    private val api get() = FqnovelRetrofitClient.api

    /**
     * Returns the first key that holds an array; missing or non-array values give an empty array,
     * never null.
     */
    private fun JsonObject.array(vararg keys: String): JsonArray {
        for (k in keys) get(k)?.takeIf { it.isJsonArray }?.let { return it.asJsonArray }
        return JsonArray()
    }

    /**
     * Skips non-object entries and books whose bookId is blank.
     */
    private fun JsonArray.books(): List<NovelBook> =
        mapNotNull { el -> el.takeIf { it.isJsonObject }?.let { NovelBook.fromJson(it.asJsonObject) }?.takeIf { it.bookId.isNotBlank() } }

    /**
     * A null response becomes a RuntimeException carrying the hint text.
     */
    private fun <T> call(resp: retrofit2.Response<T>?, hint: String): retrofit2.Response<T> =
        resp ?: throw RuntimeException(hint)

    suspend fun fetchRankBoardPage(catId: String, gender: Int, rankMold: Int, offset: Int, limit: Int): RankPage {
        // currentBaseUrl always ends in a slash because of setBaseUrl, so the path joins with
        // exactly one separator.
        val url = "${FqnovelRetrofitClient.currentBaseUrl()}api/fqnovel/rank/board".toHttpUrl().newBuilder()
            .addQueryParameter("categoryId", catId)
            .addQueryParameter("gender", gender.toString())
            .addQueryParameter("rankMold", rankMold.toString())
            .addQueryParameter("offset", offset.toString())
            .addQueryParameter("limit", limit.toString())
            .build()
        // Only the network read runs on the IO dispatcher; parsing runs back in the caller's
        // context.
        val text = withContext(Dispatchers.IO) { RankBoardRawFetch(Request.Builder().url(url).get().build()).fetch() }
        val body = JsonParser.parseString(text).asJsonObject
        // Any code other than 0 throws the server's message, or 排行榜加载失败 when that message is
        // blank. A missing code reads as 0 and passes.
        if (safeInt(body, "code") != 0) throw RuntimeException(safeStr(body, "message").ifBlank { "排行榜加载失败" })
        val data = body.dataOrNull() ?: return RankPage(emptyList(), 0)
        val books = data.array("books", "book_list").books()
        // When total is missing or not positive, offset plus page size is used instead: offset 20
        // with 10 books gives 30.
        return RankPage(books, safeInt(data, "total").takeIf { it > 0 } ?: (offset + books.size))
    }

    /** The "全部" board: the first page of every category, merged and ordered by readers. */
    suspend fun rankCategoryBoard(gender: Int, rankMold: Int): List<NovelBook> = coroutineScope {
        // coroutineScope waits for every child the collector starts in this scope, and cancels
        // them together.
        val pages = RankBoardCollector(PuaCipher.rankCategories(gender), gender, rankMold).collect(this)
        // Fails only when every category page is null; otherwise the pages that did load are
        // merged.
        if (pages.all { it == null }) throw RuntimeException("排行榜加载失败")
        // A book that appears in several categories keeps its first occurrence before
        // ReadCountComparator orders the list.
        pages.filterNotNull().flatMap { it.books }.distinctBy { it.bookId }.sortedWith(ReadCountComparator())
    }

    suspend fun search(keyword: String, tabType: Int): List<NovelBook> {
        // A missing data object gives an empty result instead of an error.
        val data = requireData(call(api.searchBooks(keyword, tabType), "搜索失败"), "搜索失败") ?: return emptyList()
        return data.array("books", "book_list").books()
    }

    suspend fun bookDetail(bookId: String): NovelBook {
        val data = requireData(call(api.bookDetail(bookId), "获取详情失败"), "获取详情失败")
            ?: throw RuntimeException("获取详情失败")
        // A detail object without a book id counts as a failure.
        return NovelBook.fromJson(data).takeIf { it.bookId.isNotBlank() } ?: throw RuntimeException("获取详情失败")
    }

    suspend fun chapters(bookId: String): ArrayList<NovelChapter> {
        val data = requireData(call(api.chapters(bookId), "获取目录失败"), "获取目录失败") ?: return ArrayList()
        return data.array("chapters", "item_list").mapNotNullTo(ArrayList()) { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNullTo null
            // chapterId falls back to item_id, a chapter with neither is skipped, and locked
            // defaults to false when absent or non-primitive.
            val id = safeStr(o, "chapterId").ifBlank { safeStr(o, "item_id") }
            if (id.isBlank()) return@mapNotNullTo null
            NovelChapter(
                chapterId = id,
                title = safeStr(o, "title"),
                locked = o.get("locked")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            )
        }
    }

    /**
     * A chapter's text for the reader, split into paragraphs; badgeCount is the paragraph's comment
     * count from the enriched chapter.
     */
    suspend fun readerChapter(bookId: String, chapterId: String): ReaderChapter {
        val data = requireData(call(api.chapterEnriched(bookId, chapterId), "章节加载失败"), "章节加载失败")
            ?: throw RuntimeException("章节加载失败")
        val counts = data.get("paraCommentCounts")?.takeIf { it.isJsonObject }?.asJsonObject
        // Blank lines are removed before indexing, so index i and the key i in paraCommentCounts
        // count only non-empty paragraphs: "a\n\n b" gives 0 "a" and 1 "b".
        val paragraphs = stripHtml(safeStr(data, "content"))
            .split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            .mapIndexed { i, text -> ReaderParagraph(text, counts?.let { safeInt(it, i.toString()) } ?: 0, i) }
        // A missing isFree value counts as free.
        val isFree = data.get("isFree")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
        return ReaderChapter(safeStr(data, "title"), paragraphs, isFree)
    }

    suspend fun comments(bookId: String, chapterId: String): List<CommentEntry> {
        val body = JsonObject().apply {
            addProperty("bookId", bookId)
            addProperty("chapterId", chapterId)
            // Requests only the first 20 comments, starting at offset 0.
            addProperty("offset", 0)
            addProperty("count", 20)
        }
        val data = requireData(call(api.commentList(body), "段评加载失败"), "段评加载失败") ?: return emptyList()
        return data.array("comments", "list").mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val text = safeStr(o, "text").ifBlank { safeStr(o, "content") }
            if (text.isBlank()) return@mapNotNull null
            // The reply array is wrapped under a replies key so that extractTextArray receives a
            // JsonObject.
            val replies = JsonObject().apply { add("replies", o.array("replies", "reply_list")) }
            CommentEntry(safeStr(o, "commentId").ifBlank { safeStr(o, "comment_id") }, text, extractTextArray(replies))
        }
    }

    /** The chapter's paragraph-comment total, or -1 when the server gives none. */
    suspend fun commentCount(chapterId: String): Int = runCatching {
        val body = JsonObject().apply { addProperty("chapterId", chapterId) }
        val data = requireData(call(api.commentIdea(body), "段评统计失败"), "段评统计失败")
        // A missing data object or total gives -1, and so does any thrown error.
        // CancellationException is the exception: it is rethrown so the coroutine still cancels.
        data?.get("total")?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
    }.getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else -1 }
}
