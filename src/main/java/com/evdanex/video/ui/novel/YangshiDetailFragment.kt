/*
 * Shows one novel's details from a JSON-encoded book argument and wires its read, shelf and
 * chapter-list buttons to the hosting YangshiActivity. It renders the parsed book first, then may
 * fetch a fuller detail record and re-render it. Shelf membership lives in NovelStore and is
 * mirrored in inShelf, which the button label follows. Reading loads the chapter list once per
 * fragment instance, finds the saved chapter and hands both to the activity while
 * ProgressSimulator shows a loading bar.
 */
package com.evdanex.video.ui.novel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.R
import com.evdanex.video.databinding.FragmentYangshiDetailBinding
import com.bumptech.glide.Glide
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class YangshiDetailFragment : Fragment() {

    private var _binding: FragmentYangshiDetailBinding? = null
    /**
     * Non-null view for use only between onCreateView and onDestroyView; reading it outside that
     * window throws.
     */
    private val binding get() = _binding!!

    private var book: NovelBook = NovelBook()
    private var inShelf: Boolean = false
    /**
     * Filled by the first chapter fetch and reused on later read taps, so the list is downloaded
     * at most once per fragment instance.
     */
    private var cachedChapters: ArrayList<NovelChapter>? = null

    private lateinit var progressSim: ProgressSimulator

    companion object {
        private const val ARG_BOOK = "book"

        fun newInstance(book: NovelBook) = YangshiDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BOOK, book.toArgJson())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentYangshiDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pb = binding.progressBar
        val tvPct = binding.tvLoadPercent
        progressSim = ProgressSimulator(pb, tvPct)

        // Setup runs only when the argument is present; a JSON string that fails to parse falls
        // back to an empty NovelBook instead of crashing.
        arguments?.getString(ARG_BOOK)?.let { json ->
            book = runCatching { NovelBook.fromJson(JsonParser.parseString(json).asJsonObject) }.getOrNull() ?: NovelBook()
            val store = NovelStore.getInstance(requireContext())
            inShelf = store.isInShelf(book.bookId)

            binding.tvTitle.text = "书籍详情"
            binding.btnBack.setOnClickListener { (requireActivity() as YangshiActivity).goBack() }
            binding.ivCover.setImageDrawable(null)
            render()

            // Fetches when the book has no descriptive fields, or when it is shelved so the stored
            // copy can be refreshed.
            if (hasMissingDetailFields() || inShelf) {
                lifecycleScope.launch {
                    runCatching { NovelRepo.bookDetail(book.bookId) }
                        .onSuccess { detail ->
                            if (detail.bookId.isNotBlank()) {
                                book = detail
                                render()
                                if (inShelf) store.updateInShelf(detail)
                            }
                        }
                }
            }

            binding.btnRead.setOnClickListener { startReading() }
            binding.btnShelf.setOnClickListener { toggleShelf() }
            binding.btnChapters.setOnClickListener {
                (requireActivity() as YangshiActivity).goChapters(book)
            }
            updateShelfButton()
        }
    }

    /**
     * True only when all three fields are blank; any one of them being filled skips the fetch
     * unless the book is shelved.
     */
    private fun hasMissingDetailFields(): Boolean {
        return book.description.isBlank() &&
            book.wordCount.isBlank() &&
            book.readersText.isBlank()
    }

    private fun render() {
        binding.tvName.text = book.bookName.ifBlank { "未知书名" }
        binding.tvAuthor.text = book.author.ifBlank { "佚名" }
        binding.tvStatus.text = book.readersText
        // Blank parts are dropped before joining, so a word count of "A", blank chapters text and
        // category "B" show as "A · B".
        binding.tvMeta.text = listOf(book.wordCount, book.chaptersText, book.category)
            .filter { it.isNotBlank() }.joinToString(" · ")
        binding.tvLastChapter.text = if (book.lastChapterTitle.isNotBlank()) "更新至：${book.lastChapterTitle}" else ""
        binding.tvDesc.text = book.intro

        val coverUrl = normUrl(book.coverUrl)
        // An empty URL after normUrl shows the default cover directly instead of attempting a
        // load.
        if (coverUrl.isNotEmpty()) {
            Glide.with(this).load(coverUrl)
                .placeholder(R.drawable.ic_default_cover)
                .error(R.drawable.ic_default_cover)
                .into(binding.ivCover)
        } else {
            Glide.with(this).load(R.drawable.ic_default_cover).into(binding.ivCover)
        }
    }

    private fun updateShelfButton() {
        binding.btnShelf.text = if (inShelf) "移出书架" else "加入书架"
    }

    private fun toggleShelf() {
        val store = NovelStore.getInstance(requireContext())
        // The flag flips before the store call, so the store action, label and toast all follow
        // the new state.
        inShelf = !inShelf
        if (inShelf) store.addToShelf(book) else store.removeFromShelf(book.bookId)
        updateShelfButton()
        Toast.makeText(requireContext(), if (inShelf) "已加入书架" else "已移出书架", Toast.LENGTH_SHORT).show()
    }

    fun refreshShelfState() {
        // Callable from outside the fragment, so it returns early when the view has been
        // destroyed.
        if (_binding == null) return
        inShelf = NovelStore.getInstance(requireContext()).isInShelf(book.bookId)
        updateShelfButton()
    }

    private fun startReading() {
        if (book.bookId.isEmpty()) { toast("书籍信息缺失"); return }
        progressSim.start()
        binding.btnRead.isEnabled = false

        lifecycleScope.launch {
            try {
                val chapters = cachedChapters ?: NovelRepo.chapters(book.bookId)
                cachedChapters = chapters
                // Returning here still runs the finally block, which stops the progress bar and
                // re-enables the button.
                if (chapters.isEmpty()) { toast("该书籍暂无可用章节"); return@launch }
                // Resume at the saved chapter, clamped to the available range
                val progress = NovelStore.getInstance(requireContext()).getProgress(book.bookId)
                // A saved index of 57 with 40 chapters gives 39; no saved progress gives 0.
                val startIdx = (progress?.first ?: 0).coerceIn(0, chapters.lastIndex)
                (requireActivity() as YangshiActivity).goReader(book.bookId, book.bookName, chapters, startIdx, book)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load is not reported to the user as a failure.
                throw e
            } catch (e: Exception) {
                toast("加载章节失败：${e.message}")
            } finally {
                progressSim.stop()
                // The coroutine runs in the fragment's scope and can finish after the view is
                // gone, hence the null-safe access.
                _binding?.btnRead?.isEnabled = true
            }
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        progressSim.cancel()
        _binding = null
    }
}
