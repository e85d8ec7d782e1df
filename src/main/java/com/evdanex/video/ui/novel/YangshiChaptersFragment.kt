/*
 * Shows the chapter catalog of one book. The book arrives as JSON in the fragment arguments. Its
 * chapters are fetched from NovelRepo in a coroutine while a ProgressSimulator animates the wait,
 * and the result goes to a ChapterAdapter. Row taps and the continue button both go through
 * openChapter, which first asks YangshiActivity to jump back to an existing reader and opens a new
 * one only when that returns false.
 */
package com.evdanex.video.ui.novel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdanex.video.databinding.FragmentYangshiChaptersBinding
import com.google.gson.JsonParser
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class YangshiChaptersFragment : Fragment() {

    private var _binding: FragmentYangshiChaptersBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * IllegalStateException.
     */
    private val binding get() = checkNotNull(_binding)

    private var book = NovelBook()
    /**
     * Stays empty until a load succeeds, then is replaced as a whole; openChapter and
     * gotoLastReading both check it before doing anything.
     */
    private var chapters = ArrayList<NovelChapter>()
    private lateinit var adapter: ChapterAdapter
    private lateinit var progressSim: ProgressSimulator

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentYangshiChaptersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before the argument check below so that onDestroyView can always cancel it, even
        // when the method returns early.
        progressSim = ProgressSimulator(binding.progressBar, binding.tvLoadPercent)

        val bookArg = arguments?.getString(ARG_BOOK) ?: return
        // Falls back to an empty book when the argument JSON can't be parsed
        book = runCatching { NovelBook.fromJson(JsonParser.parseString(bookArg).asJsonObject) }
            .getOrElse { NovelBook() }

        binding.tvTitle.text = "目录 - ${book.bookName}"
        binding.btnBack.setOnClickListener { (requireActivity() as YangshiActivity).goBack() }

        adapter = ChapterAdapter { idx -> openChapter(idx) }
        binding.rvChapters.layoutManager = LinearLayoutManager(requireContext())
        binding.rvChapters.adapter = adapter

        binding.btnGotoLast.setOnClickListener { gotoLastReading() }

        load()
    }

    private fun load() {
        // An empty bookId skips the fetch entirely, so the list is never filled and the simulator
        // never starts.
        if (book.bookId.isEmpty()) return

        progressSim.start()
        lifecycleScope.launch {
            try {
                chapters = ArrayList(NovelRepo.chapters(book.bookId))
                adapter.submit(chapters)
                // Visibility is set back to the list first, then switched to the message when the
                // result is empty.
                binding.rvChapters.isVisible = true
                binding.tvEmpty.isVisible = false
                if (chapters.isEmpty()) {
                    binding.rvChapters.isVisible = false
                    binding.tvEmpty.isVisible = true
                    binding.tvEmpty.text = "该书籍暂无章节"
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation of the scope is not shown to the user as a load
                // failure.
                throw e
            } catch (e: Exception) {
                binding.rvChapters.isVisible = false
                binding.tvEmpty.isVisible = true
                binding.tvEmpty.text = "加载目录失败：${e.message}"
            } finally {
                // Runs on success, failure and cancellation alike, so the simulated progress
                // always ends.
                progressSim.stop()
            }
        }
    }

    /** Opens chapter [index], clamped to the loaded range; reuses the reader if the activity can jump back to it. */
    private fun openChapter(index: Int) {
        if (chapters.isEmpty()) return
        // Keeps the index inside the list, e.g. with 5 chapters an index of 9 becomes 4 and -1
        // becomes 0.
        val capped = index.coerceIn(0, chapters.lastIndex)
        val yangshi = requireActivity() as YangshiActivity
        val pushed = yangshi.popCatalogAndJump(capped)
        if (!pushed) {
            // The new reader gets the full chapter list, the clamped index and the book.
            yangshi.goReader(book.bookId, book.bookName, chapters, capped, book)
        }
    }

    /** Continue-reading button: opens the chapter saved in the reading progress. */
    private fun gotoLastReading() {
        val progress = NovelStore.getInstance(requireContext()).getProgress(book.bookId)
        if (progress == null) {
            Toast.makeText(requireContext(), "暂无阅读进度", Toast.LENGTH_SHORT).show()
            return
        }
        if (chapters.isEmpty()) {
            Toast.makeText(requireContext(), "章节尚未加载", Toast.LENGTH_SHORT).show()
            return
        }
        // The saved index may exceed the current list, e.g. a saved 12 with 10 chapters opens
        // index 9.
        openChapter(progress.first.coerceIn(0, chapters.lastIndex))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelled while the binding still exists, before the reference is cleared.
        progressSim.cancel()
        _binding = null
    }

    companion object {
        private const val ARG_BOOK = "book"
        fun newInstance(book: NovelBook) = YangshiChaptersFragment().apply {
            // Serialized with toArgJson and read back in onViewCreated through NovelBook.fromJson.
            arguments = Bundle().apply { putString(ARG_BOOK, book.toArgJson()) }
        }
    }
}
