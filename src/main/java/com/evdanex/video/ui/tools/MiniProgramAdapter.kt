/*
 * Binds each tile's icon, name and click handler by its position in the shared list. moveItem
 * changes that same list in place before telling the RecyclerView about the move.
 */
package com.evdanex.video.ui.tools

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.databinding.ItemMiniProgramBinding
import java.util.Collections

/**
 * Adapter of the tools grid. It works on the list it is given, so a drag reorders that list and
 * getItems() returns the order to save.
 */
class MiniProgramAdapter(
    private val items: MutableList<MiniProgram>,
    private val onClick: (MiniProgram) -> Unit
) : RecyclerView.Adapter<MiniProgramAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemMiniProgramBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemMiniProgramBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.ivMiniProgramIcon.setImageResource(item.iconResId)
        holder.binding.ivMiniProgramIcon.contentDescription = item.name
        holder.binding.tvMiniProgramName.text = item.name
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    fun moveItem(from: Int, to: Int) {
        // NO_POSITION comes from a holder that is no longer bound. Such moves, and moves onto the
        // same place, are ignored.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || from == to) return
        // Adjacent swaps shift the items in between, so the moved item lands at to. Moving from 1
        // to 3 on [A,B,C,D] gives [A,C,D,B].
        if (from < to) {
            for (i in from until to) Collections.swap(items, i, i + 1)
        } else {
            // Moving up works the other way. From 3 to 1 on [A,B,C,D], it swaps 3 with 2, then 2
            // with 1, giving [A,D,B,C].
            for (i in from downTo to + 1) Collections.swap(items, i, i - 1)
        }
        notifyItemMoved(from, to)
    }

    /**
     * Returns a copy, so later drags do not change a list the caller already holds.
     */
    fun getItems(): List<MiniProgram> = items.toList()
}
