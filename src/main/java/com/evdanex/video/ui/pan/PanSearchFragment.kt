/*
 * Search screen for PanSearchViewModel. The search button, the keyboard search action and history
 * chips all go through doSearch, which records the keyword and asks the view model to search.
 * Filter chips call filterByDiskType. LiveData observers show results, loading and one-shot
 * errors. History is kept in private SharedPreferences as one newline-joined string, newest first,
 * capped at MAX_HISTORY.
 */
package com.evdanex.video.ui.pan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdanex.video.data.model.pan.PanSearchResult
import com.evdanex.video.databinding.DialogPanResultActionsBinding
import com.evdanex.video.databinding.FragmentPanSearchBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip

/**
 * 网盘搜索：关键词搜索、按网盘类型筛选、搜索历史；点结果可复制链接、复制提取码或用浏览器打开。
 */
class PanSearchFragment : Fragment() {

    private var _binding: FragmentPanSearchBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to this fragment, so results survive a configuration change.
     */
    private val viewModel: PanSearchViewModel by viewModels()
    private lateinit var adapter: PanResultAdapter

    companion object {
        private const val PREFS = "pan_search"
        private const val KEY_HISTORY = "history"
        private const val MAX_HISTORY = 10
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPanSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = PanResultAdapter { showActions(it) }
        binding.rvResults.layoutManager = LinearLayoutManager(requireContext())
        binding.rvResults.adapter = adapter

        binding.btnSearch.setOnClickListener { doSearch() }
        // Only the search action is consumed; returning false leaves other IME actions to their
        // default handling.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        binding.btnClear.setOnClickListener { binding.etSearch.setText("") }
        binding.btnClearHistory.setOnClickListener {
            // Removing the key empties the history, and renderHistory then hides the panel.
            prefs().edit().remove(KEY_HISTORY).apply()
            renderHistory()
        }

        // Each chip's tag is the type string passed to filterByDiskType.
        val chips = mapOf(
            binding.chipAll to "all", binding.chipBaidu to "baidu", binding.chipAliyun to "aliyun",
            binding.chipQuark to "quark", binding.chipTianyi to "tianyi", binding.chipUc to "uc",
            binding.chipXunlei to "xunlei", binding.chip115 to "115", binding.chipMagnet to "magnet"
        )
        chips.forEach { (chip, type) -> chip.isCheckable = true; chip.tag = type }
        binding.chipAll.isChecked = true
        binding.chipGroupFilter.isSingleSelection = true
        binding.chipGroupFilter.setOnCheckedStateChangeListener { group, ids ->
            val type = ids.firstOrNull()?.let { group.findViewById<Chip>(it)?.tag as? String } ?: "all"
            viewModel.filterByDiskType(type)
        }

        viewModel.searchResults.observe(viewLifecycleOwner) { results ->
            adapter.submitList(results)
            val empty = results.isEmpty()
            binding.rvResults.visibility = if (empty) View.GONE else View.VISIBLE
            binding.layoutEmpty.visibility = if (empty) View.VISIBLE else View.GONE
            // Every results emission hides the history panel, even an empty one.
            binding.layoutHistory.visibility = View.GONE
        }
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        }
        viewModel.errorMessage.observe(viewLifecycleOwner) { msg ->
            if (!msg.isNullOrBlank()) {
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                // Clearing after the toast keeps LiveData from showing the same error again when
                // the observer is reattached.
                viewModel.clearError()
            }
        }

        renderHistory()
    }

    private fun doSearch() {
        val keyword = binding.etSearch.text?.toString()?.trim().orEmpty()
        if (keyword.isNotEmpty()) {
            // Only a non-empty keyword is saved, hides the keyboard and resets the filter to 全部
            // before searching.
            saveHistory(keyword)
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
            binding.chipAll.isChecked = true
        }
        // A blank keyword reaches the view model, which answers with its own message.
        viewModel.search(keyword)
    }

    private fun prefs() = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun history(): List<String> =
        prefs().getString(KEY_HISTORY, "").orEmpty().split("\n").filter { it.isNotBlank() }

    private fun saveHistory(keyword: String) {
        // Moves the keyword to the front and drops its older copy: [a, b, c] with b gives [b, a,
        // c], capped at 10 entries.
        val list = (listOf(keyword) + history().filter { it != keyword }).take(MAX_HISTORY)
        prefs().edit().putString(KEY_HISTORY, list.joinToString("\n")).apply()
        renderHistory()
    }

    private fun renderHistory() {
        val list = history()
        binding.chipGroupHistory.removeAllViews()
        list.forEach { word ->
            binding.chipGroupHistory.addView(Chip(requireContext()).apply {
                text = word
                setOnClickListener {
                    // Filling the box first lets doSearch read, trim and record the chip's word
                    // like typed input.
                    binding.etSearch.setText(word)
                    doSearch()
                }
            })
        }
        // The panel shows only when there is history and the adapter holds no results.
        binding.layoutHistory.visibility = if (list.isEmpty() || adapter.currentList.isNotEmpty()) View.GONE else View.VISIBLE
    }

    private fun showActions(item: PanSearchResult) {
        val dialog = BottomSheetDialog(requireContext())
        val sheet = DialogPanResultActionsBinding.inflate(layoutInflater)
        // The copy-password action appears only when there is a password.
        sheet.btnCopyPassword.visibility = if (item.password.isNotBlank()) View.VISIBLE else View.GONE
        sheet.btnCopyLink.setOnClickListener {
            copy("链接", item.url); dialog.dismiss()
        }
        sheet.btnCopyPassword.setOnClickListener {
            copy("提取码", item.password); dialog.dismiss()
        }
        sheet.btnOpenBrowser.setOnClickListener {
            // The sheet is dismissed before launching. When no app can open the URI the launch
            // throws, and a toast is shown instead.
            dialog.dismiss()
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "无法打开链接", Toast.LENGTH_SHORT).show()
            }
        }
        dialog.setContentView(sheet.root)
        dialog.show()
    }

    private fun copy(label: String, text: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        // The same label names the clip and appears in the toast, for example 链接已复制.
        Toast.makeText(requireContext(), "${label}已复制", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Views are released here; the observers above were tied to viewLifecycleOwner and stop
        // with the view.
        _binding = null
    }
}
