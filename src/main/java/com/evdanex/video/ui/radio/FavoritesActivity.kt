/*
 * Shows the user's saved radio stations in a list or a grid. From there the user can play a
 * station, remove it from favorites, or clear all favorites after a confirmation dialog. Every
 * change goes through loadFavorites, which is also called from onCreate and onResume. It re-reads
 * the favorites, passes both the list and its id set to the adapter, and swaps between the list
 * and the empty view. In onCreate, initViews must run before setupRecyclerView, and the adapter
 * must exist before loadFavorites.
 */
package com.evdanex.video.ui.radio

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.utils.OrientationUtils

/**
 * 收藏页面
 * 显示用户收藏的电台列表
 */
class FavoritesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RadioAdapter
    private lateinit var favoritesManager: RadioFavoritesManager
    private lateinit var playerManager: RadioPlayerManager
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var btnToggleView: ImageButton

    /**
     * Starts false, so the first layout is linear. Only toggleViewMode flips it, and
     * savedInstanceState is never read, so recreating the activity resets it.
     */
    private var isGridView = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        setContentView(R.layout.activity_favorites)

        RadioPlayerBarHelper.bind(this)

        favoritesManager = RadioFavoritesManager(this)
        playerManager = RadioPlayerManager.getInstance(this)

        // setupRecyclerView reads recyclerView, and loadFavorites reads adapter and layoutEmpty,
        // so this order is required.
        initViews()
        setupRecyclerView()
        loadFavorites()
    }

    /**
     * Only a grid manager has a span to update, so a linear manager is left untouched. The span is
     * re-read because the resource value may differ per configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (recyclerView.layoutManager as? GridLayoutManager)
            ?.spanCount = resources.getInteger(R.integer.grid_span_favorite)
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recycler_view)
        layoutEmpty = findViewById(R.id.layout_empty)
        btnBack = findViewById(R.id.btn_back)
        btnToggleView = findViewById(R.id.btn_toggle_view)

        btnBack.setOnClickListener {
            finish()
        }

        btnToggleView.setOnClickListener {
            toggleViewMode()
        }
    }

    private fun setupRecyclerView() {
        // The long-press callback ignores which station was pressed and always opens the clear-all
        // dialog. It returns true to consume the event.
        adapter = RadioAdapter(
            onStationClick = { station ->
                // 播放电台
                playerManager.play(station)

                // 添加到历史记录
                RadioHistoryManager(this).addToHistory(station)

                // 显示播放提示
                Toast.makeText(this, "正在播放: ${station.name}", Toast.LENGTH_SHORT).show()
            },
            onFavoriteClick = { station ->
                // 取消收藏
                favoritesManager.removeFavorite(station.stationuuid)
                loadFavorites() // 重新加载列表
                Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show()
            },
            onStationLongClick = { _ ->
                // 长按弹出清空收藏对话框
                showClearAllDialog()
                true
            }
        )

        recyclerView.adapter = adapter
        setLayoutManager()
    }

    private fun setLayoutManager() {
        recyclerView.layoutManager = if (isGridView) {
            // A new manager is built on each call, so a mode switch always picks up the current
            // span count.
            GridLayoutManager(this, resources.getInteger(R.integer.grid_span_favorite))
        } else {
            LinearLayoutManager(this)
        }
    }

    private fun toggleViewMode() {
        isGridView = !isGridView
        // The icon shows the mode the next tap switches to: grid mode shows the list icon.
        btnToggleView.setImageResource(
            if (isGridView) R.drawable.ic_list else R.drawable.ic_grid
        )
        setLayoutManager()
    }

    private fun loadFavorites() {
        val favorites = favoritesManager.getFavorites()

        adapter.submitList(favorites)
        // Every listed station's id is in this set, so the adapter can mark each one as a
        // favorite.
        adapter.updateFavorites(favorites.map { it.stationuuid }.toSet())

        // 更新空状态
        if (favorites.isEmpty()) {
            // With no favorites, the list is hidden and the empty-state layout is shown instead.
            recyclerView.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
        }
    }

    private fun showClearAllDialog() {
        AlertDialog.Builder(this)
            .setTitle("清空收藏")
            .setMessage("确定要清空所有收藏吗？")
            .setPositiveButton("清空") { _, _ ->
                favoritesManager.clearFavorites()
                // Reloading after the clear leaves an empty list, so the empty view appears.
                loadFavorites()
                Toast.makeText(this, "已清空收藏", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onResume() {
        // Re-reads favorites when the screen is shown again, so changes made elsewhere appear.
        super.onResume()
        // 返回时刷新列表
        loadFavorites()
    }
}
