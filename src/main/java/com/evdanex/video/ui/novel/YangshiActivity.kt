/*
 * Hosts a single-activity novel UI where three tab root fragments (shelf, search, bookstore) share
 * one container and are switched with hide/show. Detail, chapter, reader and comment pages are
 * added on top without a tag and tracked in an in-memory stack. Pushing hides the bottom and title
 * bars, and popping the last page restores them and refreshes the page underneath. Switching tabs
 * removes every pushed page first, and the stack must stay in step with the fragment manager, so
 * onCreate rebuilds it after recreation.
 */
package com.evdanex.video.ui.novel

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityYangshiBinding
import com.evdanex.video.utils.OrientationUtils

class YangshiActivity : AppCompatActivity() {
    private lateinit var binding: ActivityYangshiBinding
    /**
     * Holds only pushed pages, in push order; the last element is the visible page, and it is
     * empty whenever a root tab is showing.
     */
    private val stack = ArrayDeque<Fragment>()
    /**
     * Root fragments keyed by the same string used as their fragment-manager tag, which lets
     * showRoot find them again after recreation instead of adding duplicates.
     */
    private val rootFragments = mutableMapOf<String, Fragment>()
    private var currentRoot = "bookstore"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        // Any exception while setting the base URL is swallowed, so the UI still inflates.
        runCatching {
            FqnovelRetrofitClient.setBaseUrl(NovelStore.getInstance(this).baseUrl)
        }
        binding = ActivityYangshiBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupTabs()
        // Runs while the stack is still empty, so it removes nothing; after recreation the tag
        // lookup reuses the restored roots.
        showRoot("bookstore")
        if (savedInstanceState != null) {
            // Pushed pages restored by the fragment manager carry no tag; track them again in order.
            supportFragmentManager.fragments
                .filter { it.tag == null && it.id == binding.yangshiContainer.id }
                .forEach { stack.add(it) }
            if (stack.isNotEmpty()) {
                binding.bottomBar.visibility = View.GONE
                binding.titleBar.visibility = View.GONE
            }
        }

        binding.btnCloseTitle.setOnClickListener {
            // Sends the task to the background rather than finishing, so the stack and root
            // fragments survive.
            moveTaskToBack(true)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back order: pop a page, else return to the bookstore tab, else finish.
                if (stack.isNotEmpty()) { popPage(); return }
                if (currentRoot != "bookstore") { showRoot("bookstore"); return }
                finish()
            }
        })
    }

    private fun setupTabs() {
        binding.btnTabShelf.setOnClickListener { showRoot("shelf") }
        binding.btnTabSearch.setOnClickListener { showRoot("search") }
        binding.btnTabBookstore.setOnClickListener { showRoot("bookstore") }
    }

    private fun updateTabStyles(tab: String) {
        // Local extension so the three tabs share one style rule: active gets the primary colour
        // and bold.
        fun TextView.style(active: Boolean) {
            setTextColor(ContextCompat.getColor(this@YangshiActivity,
                if (active) R.color.primary else R.color.text_secondary))
            typeface = if (active) Typeface.DEFAULT_BOLD
                       else Typeface.DEFAULT
        }
        binding.btnTabShelf.style(tab == "shelf")
        binding.btnTabSearch.style(tab == "search")
        binding.btnTabBookstore.style(tab == "bookstore")
    }

    // showRoot uses hide/show to keep root Fragments alive across tab switches.
    fun showRoot(tab: String) {
        // Clear any pushed pages
        while (stack.isNotEmpty()) {
            val f = stack.removeLast()
            // Synchronous removal means the pages are gone before the hide/show transaction below;
            // allowing state loss lets a tab switch run after state is saved.
            runCatching { supportFragmentManager.beginTransaction().remove(f).commitNowAllowingStateLoss() }
        }
        // setPageOverlayBg(null) 清除reader/detail等页面遗留的主题色。
        setPageOverlayBg(null)
        currentRoot = tab
        updateTabStyles(tab)
        binding.bottomBar.visibility = View.VISIBLE
        val fm = supportFragmentManager
        // restore refs via tag lookup
        listOf("shelf", "search", "bookstore").forEach { t ->
            if (!rootFragments.containsKey(t)) {
                fm.findFragmentByTag(t)?.let { rootFragments[t] = it }
            }
        }
        // An unknown tab falls back to a new shelf fragment cached under that unknown key.
        val fragment = rootFragments.getOrPut(tab) {
            when (tab) {
                "shelf"     -> YangshiShelfFragment()
                "search"    -> YangshiSearchFragment()
                "bookstore" -> YangshiBookstoreFragment()
                else        -> YangshiShelfFragment()
            }
        }
        // Hides every other added root, then shows the chosen one or adds it with its tag; this
        // commit is asynchronous.
        fm.beginTransaction().apply {
            rootFragments.forEach { (t, f) ->
                if (t != tab && f.isAdded) hide(f)
            }
            if (fragment.isAdded) {
                show(fragment)
            } else {
                add(binding.yangshiContainer.id, fragment, tab)
            }
        }.commit()
    }

    // pushPage: add new Fragment page, hide bottomBar + titleBar
    fun pushPage(fragment: Fragment) {
        binding.bottomBar.visibility = View.GONE
        binding.titleBar.visibility = View.GONE
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_bottom, R.anim.stay_still,
                R.anim.stay_still, R.anim.slide_out_bottom)
            .add(binding.yangshiContainer.id, fragment)
            .commit()
        // The stack is updated at once even though the add commits later, so back presses see the
        // new page immediately.
        stack.add(fragment)
    }

    // popPage: pop current Fragment page, restore bottomBar + titleBar
    private fun popPage() {
        if (stack.isEmpty()) return
        val f = stack.removeLast()
        // The exception from committing after state is saved is swallowed; the page has already
        // left the stack.
        runCatching { supportFragmentManager.beginTransaction().remove(f).commit() }
        if (stack.isEmpty()) {
            binding.bottomBar.visibility = View.VISIBLE
            binding.titleBar.visibility = View.VISIBLE
        }
        val top = stack.lastOrNull()
        // 回到非阅读相关页面时，清除沿用的整体背景色
        if (top !is YangshiReaderFragment && top !is YangshiCommentPageFragment) {
            setPageOverlayBg(null)
        }
        // 返回详情页时刷新书架按钮状态
        if (top is YangshiDetailFragment) {
            top.refreshShelfState()
        } else if (stack.isEmpty()) {
            // 返回书架时刷新
            (rootFragments["shelf"] as? YangshiShelfFragment)?.reload()
        }
    }

    // 覆盖 rootLayout 背景：传 null 恢复 background 色(默认)。
    fun setPageOverlayBg(color: Int?) {
        binding.root.setBackgroundColor(
            color ?: ContextCompat.getColor(this, R.color.background)
        )
    }

    fun goBack() = popPage()

    fun goDetail(book: NovelBook) = pushPage(YangshiDetailFragment.newInstance(book))

    fun goChapters(book: NovelBook) = pushPage(YangshiChaptersFragment.newInstance(book))

    fun goReader(bookId: String, bookName: String, chapters: ArrayList<NovelChapter>,
                 index: Int, book: NovelBook? = null) =
        pushPage(YangshiReaderFragment.newInstance(bookId, bookName, chapters, index, book))

    // 从阅读页目录：关闭 catalog 并直接切到指定章节，返回是否就地切换成功。
    fun popCatalogAndJump(index: Int): Boolean {
        // catalog 之前压的是 reader，stack 两端：[..., reader, catalog]
        val reader = stack.getOrNull(stack.size - 2) as? YangshiReaderFragment
        popPage()
        // The catalog is popped even when no reader is found, and false is returned.
        return reader?.let { it.jumpToChapter(index); true } ?: false
    }

    fun goComment(bookId: String, chapterId: String, chapterTitle: String) =
        pushPage(YangshiCommentFragment.newInstance(bookId, chapterId, chapterTitle))

    fun goCommentPage(bookId: String, chapterId: String, paraIndex: Int) =
        pushPage(YangshiCommentPageFragment.newInstance(bookId, chapterId, paraIndex))

    override fun onDestroy() {
        // Drops only the activity's references; the fragment manager keeps its own.
        stack.clear()
        super.onDestroy()
    }
}
