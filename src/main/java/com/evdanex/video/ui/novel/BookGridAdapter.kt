/*
 * Grid adapter that shows NovelBook cards and keeps its own list of books. submit replaces that
 * list, while append adds a further page and skips any book whose bookId is already shown. Each
 * bind fills in the name, author, manga badge and reader text, loads the cover through Glide with
 * a default drawable, and wires tap and long-press to the callbacks given at construction.
 */
package com.evdanex.video.ui.novel

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.ItemYangshiBookBinding
import com.bumptech.glide.Glide

class BookGridAdapter(
    private val onClick: (NovelBook) -> Unit,
    private val onLongClick: (NovelBook) -> Unit
) : RecyclerView.Adapter<BookGridAdapter.VH>() {
    private val items = ArrayList<NovelBook>()

    /**
     * Returns a copy, so a caller can keep the result while later submit or append calls change
     * the backing list.
     */
    fun currentItems(): List<NovelBook> = items.toList()

    fun submit(list: List<NovelBook>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    fun append(list: List<NovelBook>) {
        // Dedupes against both the books already shown and earlier entries of the same batch,
        // keeping first-seen order: with items A,B and list B,C,C, only one C is added.
        val seen = items.mapTo(HashSet()) { it.bookId }
        for (b in list) {
            if (seen.add(b.bookId)) items.add(b)
        }
        // Redraws every cell even when the batch added nothing new.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemYangshiBookBinding.inflate(
            android.view.LayoutInflater.from(parent.context), parent, false
        )
        return VH(b)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position], onClick, onLongClick)

    class VH(private val bookBinding: ItemYangshiBookBinding) : RecyclerView.ViewHolder(bookBinding.root) {
        fun bind(
            book: NovelBook,
            onClick: (NovelBook) -> Unit,
            onLongClick: (NovelBook) -> Unit
        ) {
            // Blank names and authors fall back to fixed placeholder strings for an unknown title
            // and an anonymous author.
            bookBinding.tvName.text = book.bookName.ifBlank { "未知书名" }
            bookBinding.tvAuthor.text = book.author.ifBlank { "佚名" }
            bookBinding.tvMangaBadge.visibility = if (book.isManga) android.view.View.VISIBLE else android.view.View.GONE
            bookBinding.tvStatus.text = book.readersText
            val cover = normUrl(book.coverUrl)
            // Glide is called in both branches, so a recycled holder replaces the previous book's
            // cover instead of keeping it.
            if (cover.isNotEmpty()) {
                Glide.with(bookBinding.root)
                    .load(cover)
                    .placeholder(R.drawable.ic_default_cover)
                    .error(R.drawable.ic_default_cover)
                    .into(bookBinding.ivCover)
            } else {
                Glide.with(bookBinding.root).load(R.drawable.ic_default_cover).into(bookBinding.ivCover)
            }
            bookBinding.root.setOnClickListener { onClick(book) }
            // Returning true consumes the long press, so no click fires after it.
            bookBinding.root.setOnLongClickListener { onLongClick(book); true }
        }
    }
}
