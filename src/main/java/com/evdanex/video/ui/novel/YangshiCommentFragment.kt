/*
 * Shows a chapter's paragraph comments in a RecyclerView, fetched through NovelRepo when the view
 * is created and again each time refresh is tapped. newInstance packs the book id, chapter id and
 * title into the arguments, and onViewCreated reads them back before the first load. load hides
 * the list, starts the ProgressSimulator, then either fills the adapter or falls back to
 * showEmpty. The simulator is stopped when the coroutine ends and cancelled in onDestroyView. All
 * view access goes through binding, so it is only valid between onCreateView and onDestroyView.
 */
package com.evdanex.video.ui.novel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdanex.video.databinding.FragmentYangshiCommentBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Paragraph comments (段评) list for a chapter. */
class YangshiCommentFragment : Fragment() {

    private var _binding: FragmentYangshiCommentBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so code that can outlive the view
     * must not call it.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: CommentAdapter
    private lateinit var progressSim: ProgressSimulator
    private var bookId = ""
    private var chapterId = ""
    private var chapterTitle = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentYangshiCommentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built here rather than as a field initializer because it needs the inflated progress
        // views, and load depends on it already being initialized.
        progressSim = ProgressSimulator(binding.progressBar, binding.tvLoadPercent)
        bookId = arguments?.getString(ARG_BOOK_ID).orEmpty()
        chapterId = arguments?.getString(ARG_CHAPTER_ID).orEmpty()
        chapterTitle = arguments?.getString(ARG_TITLE).orEmpty()

        binding.tvTitle.text = "段评"
        binding.btnBack.setOnClickListener {
            (requireActivity() as YangshiActivity).goBack()
        }
        binding.btnRefresh.setOnClickListener { load() }

        adapter = CommentAdapter()
        binding.rvComments.layoutManager = LinearLayoutManager(requireContext())
        binding.rvComments.adapter = adapter
        load()
    }

    private fun load() {
        // A blank chapter id skips the repository calls and goes straight to the empty state,
        // without starting the progress display.
        if (chapterId.isBlank()) {
            showEmpty("该章暂无段评")
            return
        }
        progressSim.start()
        binding.rvComments.visibility = View.GONE
        binding.tvEmpty.visibility = View.GONE
        // Scoped to the view lifecycle, so a pending request is cancelled when the view is
        // destroyed and does not write into a binding that is null.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val comments = NovelRepo.comments(bookId, chapterId)
                val count = NovelRepo.commentCount(chapterId)
                // A count of 0 or more takes priority, so 12 puts "12" in the title. A negative
                // count falls back to the chapter title, and if that is also blank, the title set
                // in onViewCreated stays.
                if (count >= 0) {
                    binding.tvTitle.text = "段评 · $count 条"
                } else if (chapterTitle.isNotBlank()) {
                    binding.tvTitle.text = "段评 · $chapterTitle"
                }
                if (comments.isEmpty()) {
                    showEmpty("该章暂无段评")
                } else {
                    adapter.submit(comments)
                    binding.rvComments.visibility = View.VISIBLE
                    binding.tvEmpty.visibility = View.GONE
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation propagates instead of being caught by the generic
                // catch below and shown as an empty list.
                throw e
            } catch (_: Exception) {
                // A failure in either repository call, including the count, discards any comments
                // already fetched and shows the empty message.
                showEmpty("该章暂无段评")
            } finally {
                // Runs on success, failure and cancellation alike, so every start in load is
                // matched by a stop.
                progressSim.stop()
            }
        }
    }

    private fun showEmpty(msg: String) {
        binding.rvComments.visibility = View.GONE
        binding.tvEmpty.visibility = View.VISIBLE
        binding.tvEmpty.text = msg
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with start in load, and done before the next line releases the views it was built
        // with.
        progressSim.cancel()
        _binding = null
    }

    companion object {
        private const val ARG_BOOK_ID = "bookId"
        private const val ARG_CHAPTER_ID = "chapterId"
        private const val ARG_TITLE = "title"

        /**
         * Storing the values in the arguments Bundle lets them survive fragment recreation.
         * onViewCreated reads them back with empty-string defaults.
         */
        fun newInstance(bookId: String, chapterId: String, chapterTitle: String): YangshiCommentFragment {
            return YangshiCommentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_BOOK_ID, bookId)
                    putString(ARG_CHAPTER_ID, chapterId)
                    putString(ARG_TITLE, chapterTitle)
                }
            }
        }
    }
}
