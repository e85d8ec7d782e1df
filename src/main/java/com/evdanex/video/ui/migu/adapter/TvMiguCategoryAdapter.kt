/*
 * Binds a fixed list of category pairs, shows the first element of each and keeps one row
 * selected. A click moves the selection, redraws the old and new rows, and passes the position to
 * the caller, which looks up the pair itself.
 */
package com.evdanex.video.ui.migu.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.databinding.ItemTvMiguCategoryBinding

/** TV 左侧分类列表；点击或获得焦点即选中，回调位置。 */
class TvMiguCategoryAdapter(
    private val categories: List<Pair<String, String>>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<TvMiguCategoryAdapter.ViewHolder>() {

    /**
     * The first category is selected before any click.
     */
    private var selected = 0

    class ViewHolder(val binding: ItemTvMiguCategoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemTvMiguCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvCategoryName.text = categories[position].first
        // Selection is read at bind time, so select must notify both rows for the change to show.
        holder.itemView.isSelected = position == selected
        holder.itemView.setOnClickListener {
            // The holder's current position is read at click time rather than the bind position. A
            // holder with no position is ignored.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            select(pos)
            onClick(pos)
        }
    }

    /**
     * Clicking the selected row notifies the same position twice, and it stays selected.
     */
    private fun select(pos: Int) {
        val old = selected
        selected = pos
        notifyItemChanged(old)
        notifyItemChanged(pos)
    }
}
