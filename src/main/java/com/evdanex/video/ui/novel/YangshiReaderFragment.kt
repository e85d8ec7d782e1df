/*
 * Shows one chapter at a time from the chapter list in its arguments. loadChapter sets the header,
 * cancels any earlier load and starts a coroutine that fetches the text through NovelRepo. It then
 * renders paragraph rows with comment badges and a navigation row, and writes the position to
 * NovelStore. Theme settings come from NovelStore and are pushed onto existing views by
 * applyTheme. Leaving for comments, the table of contents or back goes through YangshiActivity,
 * and progress is saved before each of these, on pause and on view destruction.
 */
package com.evdanex.video.ui.novel

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.databinding.FragmentYangshiReaderBinding
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 阅读页：按段落显示章节正文，段评数角标打开该段的段评页，底部可切换上下章、看本章段评、回目录。
 * 字号、背景、夜间模式与阅读进度存于 NovelStore。
 */
class YangshiReaderFragment : Fragment() {

    private var _binding: FragmentYangshiReaderBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; coroutine bodies and dialog callbacks
     * check _binding before they touch views.
     */
    private val binding get() = _binding!!

    private var bookId = ""
    private var bookName = ""
    private var book: NovelBook? = null
    private var chapters: ArrayList<NovelChapter> = ArrayList()
    /**
     * loadChapter always clamps this into the chapter list.
     */
    private var index = 0
    private var loadJob: Job? = null
    private lateinit var progressSim: ProgressSimulator
    private lateinit var store: NovelStore

    companion object {
        private const val ARG_BOOK_ID = "bookId"
        private const val ARG_BOOK_NAME = "bookName"
        private const val ARG_CHAPTERS = "chapters"
        private const val ARG_INDEX = "index"
        private const val ARG_BOOK = "book"
        /**
         * Passed to readerBgPreset in place of the stored background while night mode is on.
         */
        private const val NIGHT_PRESET = 3

        fun newInstance(
            bookId: String, bookName: String, chapters: ArrayList<NovelChapter>, index: Int, book: NovelBook?
        ) = YangshiReaderFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BOOK_ID, bookId)
                putString(ARG_BOOK_NAME, bookName)
                putSerializable(ARG_CHAPTERS, chapters)
                putInt(ARG_INDEX, index)
                // The book travels as toArgJson text and is read back with NovelBook.fromJson; the
                // key is left out when book is null.
                book?.let { putString(ARG_BOOK, it.toArgJson()) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentYangshiReaderBinding.inflate(inflater, container, false)
        return binding.root
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store = NovelStore.getInstance(requireContext())
        progressSim = ProgressSimulator(binding.progressBar, binding.tvLoadPercent)

        val args = requireArguments()
        bookId = args.getString(ARG_BOOK_ID).orEmpty()
        bookName = args.getString(ARG_BOOK_NAME).orEmpty()
        // A missing or wrong-typed value gives an empty list, which loadChapter shows as a notice.
        chapters = (args.getSerializable(ARG_CHAPTERS) as? ArrayList<NovelChapter>) ?: ArrayList()
        index = args.getInt(ARG_INDEX, 0)
        // Unparsable JSON gives null; addToShelf and the 目录 button then build a minimal book from
        // the id and name.
        book = args.getString(ARG_BOOK)?.let { runCatching { NovelBook.fromJson(JsonParser.parseString(it).asJsonObject) }.getOrNull() }

        binding.btnBack.setOnClickListener { saveProgress(); (requireActivity() as YangshiActivity).goBack() }
        binding.btnShelf.setOnClickListener { addToShelf() }
        binding.btnSettings.setOnClickListener { showSettings() }

        applyTheme()
        // restoreScroll is true only for this first load, so only the opening chapter can return
        // to a saved scroll offset.
        loadChapter(index, restoreScroll = true)
    }

    /** 从目录跳到指定章节（就地切换，不再压新页）。 */
    fun jumpToChapter(target: Int) {
        // Ignored once the view is gone or when there are no chapters. The current position is
        // saved before switching.
        if (_binding == null || chapters.isEmpty()) return
        saveProgress()
        loadChapter(target.coerceIn(0, chapters.lastIndex), restoreScroll = false)
    }

    private fun loadChapter(target: Int, restoreScroll: Boolean) {
        if (chapters.isEmpty()) {
            showNotice("该书籍暂无可用章节")
            return
        }
        // With 10 chapters, a target of 12 becomes 9 and -1 becomes 0.
        index = target.coerceIn(0, chapters.lastIndex)
        val chapter = chapters[index]
        // A 1-based placeholder title, replaced by the server's name once the content arrives.
        binding.tvChapterTitle.text = chapter.title.ifBlank { "第 ${index + 1} 章" }
        binding.tvProgress.text = "${index + 1}/${chapters.size}"
        // Cancelling the earlier load stops a slower earlier response from rendering over the
        // chapter just chosen.
        loadJob?.cancel()
        progressSim.start()
        // The view lifecycle scope cancels this job when the view is destroyed.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Locked chapters make no request; their null content leads to the paid-chapter
                // notice.
                val content = if (chapter.locked) null else NovelRepo.readerChapter(bookId, chapter.chapterId)
                // The view may have been destroyed while the request was suspended.
                if (_binding == null) return@launch
                if (content == null || !content.isFree) {
                    showNotice("本章为付费章节，暂无法阅读")
                } else {
                    if (content.name.isNotBlank()) binding.tvChapterTitle.text = content.name
                    render(content, chapter)
                }
                val saved = store.getProgress(bookId)
                // A saved offset is used only when restoring and only if the saved chapter
                // matches: saved (4, 1200) at index 4 gives 1200, while any jump gives 0.
                val scrollY = if (restoreScroll && saved != null && saved.first == index) saved.second else 0
                // Posted so the scroll runs after the rows just added have been laid out.
                binding.scrollView.post { _binding?.scrollView?.scrollTo(0, scrollY) }
                // Progress is written even after a notice, so reopening the book returns to this
                // chapter.
                store.saveProgress(bookId, index, scrollY)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other errors replace the content with the message plus the navigation row, so
                // the reader can still move on.
                if (_binding != null) showNotice("章节加载失败：${e.message}")
            } finally {
                // onDestroyView cancels the simulator itself when the view is already gone.
                if (_binding != null) progressSim.stop()
            }
        }
    }

    private fun colors(): IntArray =
        NovelStore.readerBgPreset(if (store.getReaderNight()) NIGHT_PRESET else store.readerBg)

    private fun applyTheme() {
        val (bg, fg) = colors().let { it[0] to it[1] }
        binding.root.setBackgroundColor(bg)
        binding.topToolbar.setBackgroundColor(bg)
        binding.tvChapterTitle.setTextColor(fg)
        binding.tvProgress.setTextColor(fg)
        binding.btnBack.setColorFilter(fg)
        binding.btnShelf.setColorFilter(fg)
        binding.btnSettings.setColorFilter(fg)
        (activity as? YangshiActivity)?.setPageOverlayBg(bg)
        // Existing paragraph rows and the navigation row are retinted in place rather than
        // rebuilt.
        for (i in 0 until binding.contentContainer.childCount) tint(binding.contentContainer.getChildAt(i), fg)
    }

    private fun tint(v: View, fg: Int) {
        // Views tagged "badge" keep their grey colour and 11sp size. Every other TextView, nav
        // buttons included, gets the current colour and font size.
        if (v is TextView && v.tag != "badge") v.setTextColor(fg)
        if (v is ViewGroup) for (i in 0 until v.childCount) tint(v.getChildAt(i), fg)
        if (v is TextView && v.tag != "badge") v.setTextSize(TypedValue.COMPLEX_UNIT_SP, store.getFontSize())
    }

    private fun showNotice(msg: String) {
        binding.contentContainer.removeAllViews()
        binding.contentContainer.addView(paragraphView(msg))
        // getOrNull gives null when the list is empty, which disables the 段评 button.
        binding.contentContainer.addView(navRow(chapters.getOrNull(index)))
    }

    private fun render(content: ReaderChapter, chapter: NovelChapter) {
        val container = binding.contentContainer
        container.removeAllViews()
        content.paragraphs.forEach { p ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
            }
            // A weight of 1 with zero width lets the paragraph fill the row beside the badge; the
            // row's bottom gravity aligns the badge with the last line.
            row.addView(paragraphView(p.text), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Paragraphs without comments get no badge.
            if (p.badgeCount > 0) {
                row.addView(TextView(requireContext()).apply {
                    tag = "badge"
                    // 150 comments show "99+", while the content description keeps the exact
                    // count.
                    text = if (p.badgeCount > 99) "99+" else p.badgeCount.toString()
                    textSize = 11f
                    setPadding(dp(6), dp(1), dp(6), dp(1))
                    setTextColor(0xFF888888.toInt())
                    contentDescription = "段评 ${p.badgeCount} 条"
                    // The position is saved before leaving, and the paragraph index is the
                    // ReaderChapter one, which counts only non-empty paragraphs.
                    setOnClickListener {
                        saveProgress()
                        (requireActivity() as YangshiActivity).goCommentPage(bookId, chapter.chapterId, p.paraIndex)
                    }
                })
            }
            container.addView(row)
        }
        container.addView(navRow(chapter))
    }

    private fun paragraphView(text: String) = TextView(requireContext()).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, store.getFontSize())
        // Font size and colour are read when the view is created; later changes reach it through
        // tint.
        setTextColor(colors()[1])
        setLineSpacing(0f, 1.5f)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun navRow(chapter: NovelChapter?): View {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(24), 0, dp(24))
        }
        fun button(label: String, enabled: Boolean, onClick: () -> Unit) = TextView(requireContext()).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(colors()[1])
            // Disabled buttons are dimmed to 0.4 alpha, and isEnabled false stops their clicks.
            alpha = if (enabled) 1f else 0.4f
            isEnabled = enabled
            setPadding(0, dp(10), 0, dp(10))
            setOnClickListener { onClick() }
        }
        // Each call makes a new params object of weight 1, so the four buttons share the width
        // equally.
        val lp = { LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        // Disabled on the first chapter; 下一章 below is disabled on the last.
        row.addView(button("上一章", index > 0) { jumpToChapter(index - 1) }, lp())
        row.addView(button("段评", chapter != null) {
            chapter?.let { saveProgress(); (requireActivity() as YangshiActivity).goComment(bookId, it.chapterId, it.title) }
        }, lp())
        row.addView(button("目录", true) {
            saveProgress()
            (requireActivity() as YangshiActivity).goChapters(book ?: NovelBook(bookId = bookId, bookName = bookName))
        }, lp())
        row.addView(button("下一章", index < chapters.lastIndex) { jumpToChapter(index + 1) }, lp())
        return row
    }

    private fun addToShelf() {
        val b = book ?: NovelBook(bookId = bookId, bookName = bookName)
        // Membership is checked by bookId alone.
        if (store.isInShelf(b.bookId)) {
            Toast.makeText(requireContext(), "已在书架中", Toast.LENGTH_SHORT).show()
        } else {
            store.addToShelf(b)
            Toast.makeText(requireContext(), "已加入书架", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSettings() {
        // The array order fixes which: 0 and 1 change the size, 2 to 4 pick background 0 to 2, and
        // 5 toggles night mode.
        val items = arrayOf("字号 +", "字号 -", "白色背景", "羊皮纸背景", "护眼绿背景",
            if (store.getReaderNight()) "关闭夜间模式" else "夜间模式")
        AlertDialog.Builder(requireContext())
            .setTitle("阅读设置")
            .setItems(items) { _, which ->
                when (which) {
                    // Steps of 2sp clamped to the 12 to 32 range: 31 plus 2 gives 32.
                    0 -> store.setFontSize((store.getFontSize() + 2f).coerceAtMost(32f))
                    1 -> store.setFontSize((store.getFontSize() - 2f).coerceAtLeast(12f))
                    // Choosing a background also turns night mode off, since colors() would
                    // otherwise keep showing the night preset.
                    2, 3, 4 -> { store.setReaderBg(which - 2); store.setReaderNight(false) }
                    5 -> store.setReaderNight(!store.getReaderNight())
                }
                // The dialog can outlive the view, so the theme is applied again only while a
                // binding exists.
                if (_binding != null) applyTheme()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun saveProgress() {
        val b = _binding ?: return
        // Reads the live scroll offset; nothing is saved without a book id or chapters.
        if (bookId.isNotEmpty() && chapters.isNotEmpty()) store.saveProgress(bookId, index, b.scrollView.scrollY)
    }

    override fun onPause() {
        super.onPause()
        saveProgress()
    }

    override fun onDestroyView() {
        // Saved before the binding is cleared, while the scroll offset can still be read.
        saveProgress()
        super.onDestroyView()
        progressSim.cancel()
        loadJob?.cancel()
        _binding = null
    }

    /**
     * Converts dp to pixels, truncating: 6dp at density 2.75 gives 16px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
