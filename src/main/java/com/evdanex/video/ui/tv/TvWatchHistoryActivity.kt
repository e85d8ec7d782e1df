/*
 * Shows locally stored watch history as a five-column TV grid and opens the detail screen for a
 * picked title with its saved episode and source indexes. onCreate binds views, builds the grid
 * and listeners, then loads; onResume loads again, so the list is read once more each time the
 * screen comes to the front. Each load reads from TvLocalDatabase on the IO dispatcher, keeps the
 * raw records in historyList and gives the adapter Vod items whose remarks sum up source and
 * episode. Clearing asks for confirmation, deletes on IO and reloads only if the delete reports
 * success.
 */
package com.evdanex.video.ui.tv

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdanex.video.R
import com.evdanex.video.data.local.LocalHistory
import com.evdanex.video.data.local.TvLocalDatabase
import com.evdanex.video.data.model.Vod
import com.evdanex.video.ui.tv.adapter.TvVodGridAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV播放历史页面
 */
class TvWatchHistoryActivity : FragmentActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var emptyView: LinearLayout
    internal lateinit var progressBar: ProgressBar
    private lateinit var btnBack: ImageButton
    private lateinit var btnClear: Button

    private lateinit var adapter: TvVodGridAdapter
    internal lateinit var localDatabase: TvLocalDatabase
    /**
     * Replaced as a whole by each load and read by the click handler to recover indexes; it stays
     * empty until the first load finishes.
     */
    private var historyList: List<LocalHistory> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_watch_history)

        // Must exist before loadWatchHistory runs, since both onCreate and onResume reach the
        // database through it.
        localDatabase = TvLocalDatabase(this)

        initViews()
        setupRecyclerView()
        setupListeners()

        loadWatchHistory()
    }

    override fun onResume() {
        super.onResume()
        loadWatchHistory()
    }

    private fun initViews() {
        rvHistory = findViewById(R.id.rv_history)
        emptyView = findViewById(R.id.empty_view)
        progressBar = findViewById(R.id.progress_bar)
        btnBack = findViewById(R.id.btn_back)
        btnClear = findViewById(R.id.btn_clear)
    }

    private fun setupRecyclerView() {
        // Kept in a local so the focus listener below can ask it for the first visible position;
        // the span of 5 has to match the spanCount given to the decoration.
        val layoutManager = GridLayoutManager(this, 5).also { rvHistory.layoutManager = it }
        // The spacing of 16 goes straight into pixel offsets with no density conversion.
        rvHistory.addItemDecoration(GridSpacingItemDecoration(5, 16, true))

        adapter = TvVodGridAdapter(
            onItemClick = { vod ->
                // 找到对应的历史记录获取线路和集数信息
                val history = historyList.find { it.vodId == vod.id }
                val intent = Intent(this, TvDetailActivity::class.java).apply {
                    putExtra("vod_id", vod.id)
                    // 传递播放历史中的集数和线路索引
                    putExtra("episode_index", history?.episodeIndex ?: 0)
                    putExtra("source_index", history?.sourceIndex ?: 0)
                }
                startActivity(intent)
            },
            null
        )
        rvHistory.adapter = adapter

        // RecyclerView获得焦点时，自动聚焦到第一个可见item
        rvHistory.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && adapter.itemCount > 0) {
                // Only a view holder that is already laid out can take focus; if
                // findViewHolderForAdapterPosition returns null, focus stays on the RecyclerView
                // itself.
                val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                if (firstVisiblePosition >= 0) {
                    val firstView = rvHistory.findViewHolderForAdapterPosition(firstVisiblePosition)?.itemView
                    firstView?.requestFocus()
                }
            }
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }
        // Focused buttons grow over 150 ms (back to 1.1, clear to 1.05) and shrink to 1.0 when
        // focus leaves.
        btnBack.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnBack.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
            } else {
                btnBack.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }

        btnClear.setOnClickListener {
            clearWatchHistory()
        }
        btnClear.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnClear.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
            } else {
                btnClear.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }
    }

    internal fun loadWatchHistory() {
        lifecycleScope.launch {
            try {
                // The grid's own visibility is left unchanged here and is set only once the result
                // or an error is known.
                progressBar.visibility = View.VISIBLE
                emptyView.visibility = View.GONE

                val fetchedHistory = withContext(Dispatchers.IO) {
                    localDatabase.getAllHistory()
                }
                progressBar.visibility = View.GONE

                historyList = fetchedHistory
                // 将历史记录转为Vod（包含线路和集数信息）
                val vodList = historyList.map { history ->
                    val sourceName = if (history.sourceName.isNotEmpty()) {
                        history.sourceName
                    } else if (history.sourceIndex > 0) {
                        "源${history.sourceIndex + 1}"
                    } else ""

                    val episodeName = history.episode ?: ""
                    // With source "A" and episode "E2" the remark becomes "A · E2"; only when both
                    // are empty does the stored remarks value, or an empty string, apply.
                    val remarks = when {
                        sourceName.isNotEmpty() && episodeName.isNotEmpty() -> "$sourceName · $episodeName"
                        sourceName.isNotEmpty() -> sourceName
                        episodeName.isNotEmpty() -> episodeName
                        else -> history.remarks ?: ""
                    }

                    Vod(
                        id = history.vodId,
                        name = history.name,
                        pic = history.pic,
                        remarks = remarks
                    )
                }
                adapter.submitList(vodList)

                // The empty view and the grid are shown one at a time, chosen by whether any
                // record came back.
                if (historyList.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                    rvHistory.visibility = View.GONE
                } else {
                    emptyView.visibility = View.GONE
                    rvHistory.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // On any exception the screen falls back to the empty view and shows the message
                // in a toast.
                progressBar.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
                rvHistory.visibility = View.GONE
                Toast.makeText(this@TvWatchHistoryActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun clearWatchHistory() {
        AlertDialog.Builder(this)
            .setTitle("清空播放历史")
            .setMessage("确定要清空所有播放历史吗？")
            .setPositiveButton("确定") { _, _ ->
                lifecycleScope.launch {
                    try {
                        progressBar.visibility = View.VISIBLE
                        // clearAllHistory returns a flag, so a failed delete that does not throw
                        // is told apart from a thrown error.
                        val success = withContext(Dispatchers.IO) {
                            localDatabase.clearAllHistory()
                        }
                        progressBar.visibility = View.GONE
                        if (success) {
                            Toast.makeText(this@TvWatchHistoryActivity, "已清空播放历史", Toast.LENGTH_SHORT).show()
                            // Reloading after a good delete empties the grid and brings up the
                            // empty view.
                            loadWatchHistory()
                        } else {
                            Toast.makeText(this@TvWatchHistoryActivity, "操作失败", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this@TvWatchHistoryActivity, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back simply closes this screen.
        finish()
    }

    inner class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) : RecyclerView.ItemDecoration() {
        /**
         * Spreads spacing across columns with integer division so neighbouring gaps add up to
         * spacing: with 5 columns and 16, column 0 gets left 16 and right 3, column 1 left 13 and
         * right 6, column 4 left 4 and right 16. With includeEdge, the first row also gets a top
         * gap and every item a bottom gap; without it, outer edges get none and only rows after
         * the first get a top gap.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                if (position < spanCount) { outRect.top = spacing }
                outRect.bottom = spacing
            } else {
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) { outRect.top = spacing }
            }
        }
    }
}
