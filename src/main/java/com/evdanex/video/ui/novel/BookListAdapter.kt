/*
 * List adapter for search-style rows of NovelBook, showing name, author, intro, manga badge, a
 * status line and a Glide-loaded cover, with taps sent to the constructor callback. submit
 * replaces the whole list and redraws every row. The status line joins the reader text with the
 * word count and category that glazeMeta builds.
 */
package com.evdanex.video.ui.novel

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.ItemYangshiSearchBinding
import com.bumptech.glide.Glide

class BookListAdapter(
    private val onClick: (NovelBook) -> Unit
) : RecyclerView.Adapter<BookListAdapter.VH>() {
    private val items = ArrayList<NovelBook>()

    fun submit(list: List<NovelBook>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemYangshiSearchBinding.inflate(
            android.view.LayoutInflater.from(parent.context), parent, false
        )
        return VH(b)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position], onClick)

    class VH(private val searchBinding: ItemYangshiSearchBinding) : RecyclerView.ViewHolder(searchBinding.root) {
        fun bind(book: NovelBook, onClick: (NovelBook) -> Unit) {
            searchBinding.tvName.text = book.bookName.ifBlank { "未知书名" }
            searchBinding.tvAuthor.text = book.author.ifBlank { "佚名" }
            searchBinding.tvDesc.text = book.intro
            searchBinding.tvMangaBadge.visibility = if (book.isManga) android.view.View.VISIBLE else android.view.View.GONE
            // Blank parts are dropped before joining, so with readersText blank and glazeMeta "A ·
            // B" the status is just "A · B", with no leading separator; if both are blank the
            // status is empty.
            searchBinding.tvStatus.text = listOf(book.readersText, book.glazeMeta())
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            val cover = normUrl(book.coverUrl)
            // A non-empty URL gets the default cover as both placeholder and error image;
            // otherwise the default is loaded directly, so a reused row never keeps the previous
            // cover.
            if (cover.isNotEmpty()) {
                Glide.with(searchBinding.root)
                    .load(cover)
                    .placeholder(R.drawable.ic_default_cover)
                    .error(R.drawable.ic_default_cover)
                    .into(searchBinding.ivCover)
            } else {
                Glide.with(searchBinding.root).load(R.drawable.ic_default_cover).into(searchBinding.ivCover)
            }
            searchBinding.root.setOnClickListener { onClick(book) }
        }
    }
}
