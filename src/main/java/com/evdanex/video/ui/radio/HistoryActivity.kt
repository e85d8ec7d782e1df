/*
 * Shows the listening history as a list of day headings and entries, read from
 * RadioHistoryManager. loadHistory is the single refresh path: it reads the stored list, groups it
 * with groupByDay using the current time, hands the rows to HistoryAdapter and switches between
 * the list and the empty layout. The adapter reports taps, long presses and delete taps through
 * callbacks. Every callback that changes the history calls loadHistory afterwards, so the screen
 * matches what is stored.
 */
package com.evdanex.video.ui.radio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdanex.video.R
import com.evdanex.video.utils.OrientationUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 收听历史页面
 * 按日期分组（今天 / 昨天 / 日期）显示最近收听的电台；点击播放，删除单条或清空全部。
 */
class HistoryActivity : AppCompatActivity() {

    private lateinit var historyManager: RadioHistoryManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var adapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        setContentView(R.layout.activity_history)
        RadioPlayerBarHelper.bind(this)

        historyManager = RadioHistoryManager(this)

        recyclerView = findViewById(R.id.rv_history)
        layoutEmpty = findViewById(R.id.layout_empty)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btn_clear_all).setOnClickListener { showClearAllDialog() }

        // Tapping an entry plays the station and records it in history again. Delete removes the
        // entry by its timestamp. Both then reload the whole list, because the adapter has no way
        // to update a single row.
        adapter = HistoryAdapter(
            onEntryClick = { entry ->
                RadioPlayerManager.getInstance(this).play(entry.station)
                historyManager.addToHistory(entry.station)
                Toast.makeText(this, "正在播放: ${entry.station.name}", Toast.LENGTH_SHORT).show()
                loadHistory()
            },
            onEntryLongClick = { entry ->
                RadioStationActions.show(this, lifecycleScope, entry.station)
            },
            onDeleteClick = { entry ->
                historyManager.removeFromHistory(entry.timestamp)
                loadHistory()
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Stations played on other screens while this one was hidden show up on return.
        loadHistory()
    }

    /**
     * The empty check uses the raw history rather than the rows. An empty history gives no rows
     * anyway, because a header is only added in front of an entry.
     */
    private fun loadHistory() {
        val history = historyManager.getHistory()
        adapter.submit(groupByDay(history, System.currentTimeMillis()))
        if (history.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
        }
    }

    private fun showClearAllDialog() {
        AlertDialog.Builder(this)
            .setTitle("清空历史")
            .setMessage("确定要清空所有收听历史吗？")
            .setPositiveButton("清空") { _, _ ->
                historyManager.clearHistory()
                // Reloading after the clear shows the empty layout.
                loadHistory()
                Toast.makeText(this, "已清空历史", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 列表中的一行：日期标题或一条历史 */
    sealed class Row {
        data class Header(val title: String) : Row()
        data class Entry(val entry: HistoryEntry) : Row()
    }

    companion object {
        /**
         * Entries keep their stored order (newest first); a header goes before the first entry of
         * each calendar day: "今天", "昨天", else the date.
         */
        fun groupByDay(history: List<HistoryEntry>, now: Long): List<Row> {
            // A header is added whenever an entry's day title differs from the previous entry's,
            // so each day gets a single header only if the input is in time order. Example:
            // entries at today 10:00, today 08:00 and yesterday 22:00 give 今天, entry, entry, 昨天,
            // entry.
            val rows = mutableListOf<Row>()
            var lastDay: String? = null
            for (entry in history) {
                val title = dayTitle(entry.timestamp, now)
                if (title != lastDay) {
                    rows.add(Row.Header(title))
                    lastDay = title
                }
                rows.add(Row.Entry(entry))
            }
            return rows
        }

        /**
         * Compares calendar year and day of year in the default time zone instead of subtracting
         * 24 hours. So an entry at 23:59 yesterday is 昨天 even if it is only a minute old. Stepping
         * `today` back with add handles year boundaries: on 1 January, yesterday is 31 December of
         * the previous year.
         */
        private fun dayTitle(timestamp: Long, now: Long): String {
            val day = Calendar.getInstance().apply { timeInMillis = timestamp }
            val today = Calendar.getInstance().apply { timeInMillis = now }
            fun sameDay(a: Calendar, b: Calendar) =
                a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
            if (sameDay(day, today)) return "今天"
            today.add(Calendar.DAY_OF_YEAR, -1)
            if (sameDay(day, today)) return "昨天"
            // Anything older than yesterday is titled with its date in yyyy-MM-dd form, using a
            // new formatter on each call.
            return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
        }
    }

    /**
     * Uses two view types, 0 for a day header and 1 for an entry. Each is inflated from its own
     * layout.
     */
    class HistoryAdapter(
        private val onEntryClick: (HistoryEntry) -> Unit,
        private val onEntryLongClick: (HistoryEntry) -> Unit,
        private val onDeleteClick: (HistoryEntry) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var rows: List<Row> = emptyList()
        /**
         * A single formatter is reused for the clock time of every entry row.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        fun submit(list: List<Row>) {
            rows = list
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = if (rows[position] is Row.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                // The holders are anonymous, so bind looks up each view by id every time instead
                // of caching the views.
                object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_history_header, parent, false)) {}
            } else {
                object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_history_entry, parent, false)) {}
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            when (val row = rows[position]) {
                is Row.Header -> view.findViewById<TextView>(R.id.tv_title).text = row.title
                is Row.Entry -> {
                    val entry = row.entry
                    val station = entry.station
                    view.findViewById<TextView>(R.id.tv_name).text = station.name
                    // The subtitle joins the non-blank country (mapped to Chinese) and the tags
                    // with " · ". If both are blank, the text is empty.
                    view.findViewById<TextView>(R.id.tv_country).text = listOfNotNull(
                        station.country?.takeIf { it.isNotBlank() }?.let { CountryNameMapper.toChinese(it) },
                        station.tags?.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    view.findViewById<TextView>(R.id.tv_time).text = timeFormat.format(Date(entry.timestamp))
                    // A station with no favicon, or one that fails to load, shows the radio icon.
                    Glide.with(view)
                        .load(station.favicon)
                        .placeholder(R.drawable.ic_radio)
                        .error(R.drawable.ic_radio)
                        .into(view.findViewById<ImageView>(R.id.iv_favicon))
                    // Listeners are set again on every bind, so a recycled row reports the entry
                    // it now shows.
                    view.setOnClickListener { onEntryClick(entry) }
                    view.setOnLongClickListener { onEntryLongClick(entry); true }
                    view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener { onDeleteClick(entry) }
                }
            }
        }
    }
}
