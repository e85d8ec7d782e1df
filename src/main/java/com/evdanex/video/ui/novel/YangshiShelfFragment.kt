/*
 * Shows the books from NovelStore's shelf in a three-column grid and lets a long press remove one
 * after a confirmation dialog. reload refreshes the grid from store.getShelf() and swaps in the
 * empty layout when the list is empty. It runs when the view is created, on every resume, when the
 * fragment is unhidden, and after a removal.
 */
package com.evdanex.video.ui.novel

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.evdanex.video.databinding.FragmentYangshiShelfBinding

class YangshiShelfFragment : Fragment() {

    private var _binding: FragmentYangshiShelfBinding? = null
    private val binding get() = _binding!!
    private lateinit var adapter: BookGridAdapter
    /**
     * store and adapter are both set in onViewCreated, and reload uses both.
     */
    private lateinit var store: NovelStore

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentYangshiShelfBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store = NovelStore.getInstance(requireContext())

        adapter = BookGridAdapter(
            onClick = { book -> (requireActivity() as YangshiActivity).goDetail(book) },
            onLongClick = { book -> confirmRemove(book) }
        )
        binding.rvShelf.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.rvShelf.adapter = adapter

        reload()
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) reload()
    }

    fun reload() {
        // Returns when there is no view, as after onDestroyView, instead of throwing through
        // binding.
        if (_binding == null) return
        val list = store.getShelf()
        adapter.submit(list)
        if (list.isEmpty()) {
            binding.rvShelf.visibility = View.GONE
            binding.layoutEmpty.visibility = View.VISIBLE
        } else {
            binding.rvShelf.visibility = View.VISIBLE
            binding.layoutEmpty.visibility = View.GONE
        }
    }

    private fun confirmRemove(book: NovelBook) {
        AlertDialog.Builder(requireContext())
            .setTitle(book.bookName)
            .setMessage("确定将该书移出书架吗？（阅读进度将保留）")
            .setPositiveButton("移出") { _, _ ->
                store.removeFromShelf(book.bookId)
                // Reloads from the store so the grid reflects the removal, showing the empty
                // layout if the shelf is now empty.
                reload()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
