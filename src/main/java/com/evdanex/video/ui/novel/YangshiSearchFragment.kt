/*
 * Runs a keyword search for books and shows the results in a list, with two chips that pick the
 * type passed to NovelRepo.search. doSearch launches the search coroutine, keeps it in searchJob
 * so a newer search or a reset can cancel it, and drives a ProgressSimulator while it waits.
 * Emptying the input, by typing or with the clear button, goes through the text watcher to
 * resetSearchPage. Tapping a result hands the book to the host activity, which must be a
 * YangshiActivity.
 */
package com.evdanex.video.ui.novel

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdanex.video.R
import com.evdanex.video.databinding.FragmentYangshiSearchBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class YangshiSearchFragment : Fragment() {

    private var _binding: FragmentYangshiSearchBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: BookListAdapter
    private var searchJob: Job? = null
    private lateinit var progressSim: ProgressSimulator

    private var searchTabType = 3   // 0=全部, 3=小说
    /**
     * Keyword of the last started search; switchSearchTab re-searches only when it is non-empty,
     * and resetSearchPage clears it.
     */
    private var lastKeyword = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentYangshiSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressSim = ProgressSimulator(binding.progressBar, binding.tvLoadPercent)

        adapter = BookListAdapter { book -> (requireActivity() as YangshiActivity).goDetail(book) }
        binding.rvResults.layoutManager = LinearLayoutManager(requireContext())
        binding.rvResults.adapter = adapter

        binding.btnSearch.setOnClickListener { doSearch() }

        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch()
                true
            } else false
        }

        binding.btnClear.setOnClickListener { binding.etSearch.setText("") }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.btnClear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            override fun afterTextChanged(s: Editable?) {
                // resetSearchPage itself sets the text to empty, which fires this callback again;
                // the flag stops that second call from re-entering the reset.
                if (isResetting) return
                if (s.isNullOrEmpty()) resetSearchPage()
            }
        })

        // 搜索页只有 全部/小说 两个 tab
        binding.chipAll.setOnClickListener { switchSearchTab(0) }
        binding.chipNovel.setOnClickListener { switchSearchTab(3) }

        updateChipStyles()
    }

    /** 切换 tab：如果有已搜索内容则重新搜索当前关键词，没有则保持空状态 */
    private fun switchSearchTab(tabType: Int) {
        if (searchTabType == tabType) return
        searchTabType = tabType
        updateChipStyles()
        if (lastKeyword.isNotEmpty()) {
            // doSearch reads the text field, not lastKeyword, so if the field was edited after the
            // search, e.g. from "abc" to "abcd", the new tab searches "abcd".
            doSearch()  // 用当前关键词 × 新 tab 类型重新搜
        }
    }

    private var isResetting = false

    /**
     * The chip whose type equals searchTabType gets the primary style and the other the outline
     * style; any type other than 0 or 3 leaves both outlined.
     */
    private fun updateChipStyles() {
        fun styleChip(chip: TextView, active: Boolean) {
            chip.background = ContextCompat.getDrawable(requireContext(),
                if (active) R.drawable.bg_button_primary else R.drawable.bg_button_outline)
            chip.setTextColor(ContextCompat.getColor(requireContext(),
                if (active) R.color.on_primary else R.color.primary))
        }
        styleChip(binding.chipAll, searchTabType == 0)
        styleChip(binding.chipNovel, searchTabType == 3)
    }

    private fun doSearch() {
        val keyword = binding.etSearch.text.toString().trim()
        // An empty or whitespace-only keyword stops here, leaving the earlier results, lastKeyword
        // and the running job as they were.
        if (keyword.isEmpty()) {
            Toast.makeText(requireContext(), "请输入关键词", Toast.LENGTH_SHORT).show()
            return
        }
        hideKeyboard()
        lastKeyword = keyword
        progressSim.start()
        binding.layoutEmpty.visibility = View.GONE

        // The earlier job is cancelled before the new one is stored, so searchJob always refers to
        // the latest search.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            try {
                val results = NovelRepo.search(keyword, searchTabType)
                adapter.submit(results)
                binding.rvResults.visibility = View.VISIBLE
                // The list is shown first and hidden again when empty, so each finished search
                // leaves exactly one of the list and the empty layout visible.
                if (results.isEmpty()) {
                    binding.layoutEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = "未找到相关书籍"
                    binding.rvResults.visibility = View.GONE
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.layoutEmpty.visibility = View.VISIBLE
                binding.tvEmpty.text = "搜索失败：${e.message}"
                binding.rvResults.visibility = View.GONE
            } finally {
                // Stops the progress display on success and failure; a cancelled search leaves it
                // to the newer search or to the code that cancelled it.
                if (isActive) progressSim.stop()
            }
        }
    }

    /** 输入清空时：取消搜索 + 重置关键词 + 清空列表 */
    private fun resetSearchPage() {
        isResetting = true
        // The job's finally block then sees it inactive and skips stop(), so progressSim.cancel()
        // below handles the progress display.
        searchJob?.cancel()
        searchJob = null
        binding.etSearch.setText("")
        isResetting = false
        lastKeyword = ""
        progressSim.cancel()
        adapter.submit(emptyList())
        binding.progressBar.visibility = View.GONE
        binding.tvLoadPercent.visibility = View.GONE
        binding.layoutEmpty.visibility = View.GONE
        binding.tvEmpty.text = "输入关键词搜索书籍"
        binding.rvResults.visibility = View.VISIBLE
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The simulator holds the progress bar and percent label, so it is cancelled before the
        // binding that owns those views is dropped.
        progressSim.cancel()
        _binding = null
    }
}
