/*
 * Shows the saved favorites from TvLocalDatabase as a five-column grid on a TV screen and lets the
 * user open, remove or clear them. Database reads and writes run on the IO dispatcher inside
 * lifecycleScope, and results come back to the main thread to update the adapter and views.
 * favoriteList mirrors what the adapter shows, and every change to it is followed by submitList
 * and updateEmptyView so the grid, empty view and clear button stay in step. The list is reloaded
 * in onCreate and again on every onResume.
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
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.local.TvLocalDatabase
import com.evdanex.video.data.model.Vod
import com.evdanex.video.ui.tv.adapter.TvVodGridAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV收藏列表页面
 */
class TvFavoriteActivity : FragmentActivity() {

    /**
     * Set in onCreate before loadFavorites runs; any access before that throws because the
     * property is lateinit.
     */
    lateinit var localDatabase: TvLocalDatabase

    private lateinit var btnBack: ImageButton
    private lateinit var btnClear: Button
    private lateinit var rvFavorites: RecyclerView
    private lateinit var emptyView: LinearLayout

    private lateinit var adapter: TvVodGridAdapter
    private val favoriteList = mutableListOf<Vod>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_favorite)

        // Must come before loadFavorites, which reads this property from its coroutine.
        localDatabase = TvLocalDatabase(this)

        initViews()
        setupRecyclerView()
        loadFavorites()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnClear = findViewById(R.id.btn_clear)
        rvFavorites = findViewById(R.id.rv_favorites)
        emptyView = findViewById(R.id.empty_view)

        btnBack.setOnClickListener { finish() }
        // Focus is the only selection cue on a D-pad, so the button grows to 110% over 150 ms and
        // shrinks back when focus leaves.
        btnBack.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnBack.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
            } else {
                btnBack.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }

        btnClear.setOnClickListener { clearAllFavorites() }
        // Same focus cue as the back button, but scaled only to 105%.
        btnClear.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnClear.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
            } else {
                btnClear.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }
    }

    private fun setupRecyclerView() {
        // A click opens the detail screen with only the id. A long press asks for confirmation,
        // and returning true consumes the event so no click follows it.
        adapter = TvVodGridAdapter(
            onItemClick = { vod ->
                val intent = Intent(this@TvFavoriteActivity, TvDetailActivity::class.java).apply {
                    putExtra("vod_id", vod.id)
                }
                startActivity(intent)
            },
            onItemLongClick = { vod ->
                showRemoveFavoriteDialog(vod)
                true
            }
        )
        // 使用5列网格布局
        rvFavorites.layoutManager = GridLayoutManager(this, 5)
        // Each item gets 8 px on every side, so neighbours end up 16 px apart and the outer items
        // sit 8 px from the edge.
        rvFavorites.adapter = adapter
        // 网格项之间的间距
        rvFavorites.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.set(8, 8, 8, 8)
            }
        })
    }

    /**
     * Called from onCreate and every onResume, so edits made on other screens show up when the
     * user comes back. The launched coroutine is cancelled with the activity.
     */
    fun loadFavorites() {
        lifecycleScope.launch {
            try {
                val favorites = withContext(Dispatchers.IO) {
                    localDatabase.getAllFavorites()
                }

                // Cleared only after the read succeeds, so a failed read leaves the old contents
                // in the list.
                favoriteList.clear()
                // 将数据库实体转换为Vod对象
                favorites.mapNotNull { favorite ->
                    try {
                        // If building one item throws, that favorite is logged and dropped by
                        // mapNotNull, and the rest are still shown.
                        Vod(
                            id = favorite.vodId,
                            name = favorite.name,
                            typeName = null,
                            pic = favorite.pic,
                            remarks = favorite.remarks
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }.forEach { favoriteList.add(it) }
                // Passes a new list copy, so later edits to favoriteList do not change the list
                // the adapter already holds.
                adapter.submitList(favoriteList.toList())
                updateEmptyView(favoriteList.isEmpty())
            } catch (e: Exception) {
                e.printStackTrace()
                // On any failure the screen falls back to the empty state and a toast shows the
                // exception message.
                updateEmptyView(true)
                Toast.makeText(this@TvFavoriteActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The clear button is hidden together with the grid, so there is never an option to clear an
     * empty list.
     */
    private fun updateEmptyView(isEmpty: Boolean) {
        if (isEmpty) {
            emptyView.visibility = View.VISIBLE
            rvFavorites.visibility = View.GONE
            btnClear.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            rvFavorites.visibility = View.VISIBLE
            btnClear.visibility = View.VISIBLE
        }
    }

    private fun showRemoveFavoriteDialog(vod: Vod) {
        AlertDialog.Builder(this)
            .setTitle("取消收藏")
            .setMessage("确定要取消收藏《${vod.name}》吗？")
            .setPositiveButton("确定") { _, _ ->
                removeFavorite(vod)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun removeFavorite(vod: Vod) {
        lifecycleScope.launch {
            try {
                val success = withContext(Dispatchers.IO) {
                    // The database call runs off the main thread. Only after it returns is the
                    // item removed from the in-memory list.
                    localDatabase.removeFavorite(vod.id)
                    true
                }
                if (success) {
                    // Removes the first element equal to vod, then sends the adapter a fresh copy
                    // and rechecks the empty state.
                    favoriteList.remove(vod)
                    adapter.submitList(favoriteList.toList())
                    updateEmptyView(favoriteList.isEmpty())
                    Toast.makeText(this@TvFavoriteActivity, "已取消收藏", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@TvFavoriteActivity, "操作失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@TvFavoriteActivity, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Nothing is deleted until the user confirms in the dialog.
     */
    private fun clearAllFavorites() {
        AlertDialog.Builder(this)
            .setTitle("清空收藏")
            .setMessage("确定要清空所有收藏吗？")
            .setPositiveButton("确定") { _, _ ->
                lifecycleScope.launch {
                    try {
                        val success = withContext(Dispatchers.IO) {
                            // Returns a Boolean that decides between the success toast with a
                            // reload and the failure toast.
                            localDatabase.clearAllFavorites()
                        }
                        if (success) {
                            Toast.makeText(this@TvFavoriteActivity, "已清空所有收藏", Toast.LENGTH_SHORT).show()
                            // Reloads from the database instead of clearing favoriteList directly,
                            // so the screen shows whatever is actually stored.
                            loadFavorites()
                        } else {
                            Toast.makeText(this@TvFavoriteActivity, "操作失败", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this@TvFavoriteActivity, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate on first start, so the list is read twice at launch.
        loadFavorites()
    }
}
