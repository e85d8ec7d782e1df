/*
 * Feeds PanSearchResult rows to a ListAdapter. DiffUtil treats rows with the same url as the same
 * item and rebinds a row when any field differs. Each row passes its item to the onClick supplied
 * by the fragment.
 */
package com.evdanex.video.ui.pan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.data.model.pan.PanSearchResult
import com.evdanex.video.databinding.ItemPanResultBinding
import com.evdanex.video.utils.PanLinkTypeUtil

/** 网盘搜索结果：标题、网盘类型、链接、提取码、来源。 */
class PanResultAdapter(
    private val onClick: (PanSearchResult) -> Unit
) : ListAdapter<PanSearchResult, PanResultAdapter.ViewHolder>(Diff) {

    class ViewHolder(val binding: ItemPanResultBinding) : RecyclerView.ViewHolder(binding.root)

    private object Diff : DiffUtil.ItemCallback<PanSearchResult>() {
        /**
         * Identity is the URL alone, so two results with the same link but different titles count
         * as one item that changed.
         */
        override fun areItemsTheSame(oldItem: PanSearchResult, newItem: PanSearchResult) = oldItem.url == newItem.url
        override fun areContentsTheSame(oldItem: PanSearchResult, newItem: PanSearchResult) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemPanResultBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        with(holder.binding) {
            tvTitle.text = item.title
            tvDiskType.text = item.diskTypeName
            // The colour comes from PanLinkTypeUtil for the diskType, next to the type's display
            // name.
            tvDiskType.setTextColor(PanLinkTypeUtil.getDiskTypeColor(item.diskType))
            tvUrl.text = item.url
            // The password row is hidden when the password is blank, though its text is still set.
            tvPassword.visibility = if (item.password.isNotBlank()) View.VISIBLE else View.GONE
            tvPassword.text = "提取码：${item.password}"
            // Only non-blank parts are joined: a source without a datetime shows alone, with no
            // separator.
            tvSource.text = listOf(item.source, item.datetime).filter { it.isNotBlank() }.joinToString(" · ")
            root.setOnClickListener { onClick(item) }
        }
    }
}
