/*
 * Shows the user's favorites in a grid. Items loaded from the API are stored in favoriteList and
 * handed to FavoriteAdapter. Tapping an item opens PlayerActivity with its id and name, and its
 * delete button calls toggleFavorite. Every change (single delete, clear all, resume) ends in
 * loadFavorites, so the grid shows what the server returns rather than a local edit. binding and
 * adapter must be set in onCreate before any load runs.
 */
package com.evdanex.video.ui.user

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.evdanex.video.R
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.model.FavoriteItem
import com.evdanex.video.databinding.ActivityFavoriteBinding
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.utils.OrientationUtils
import kotlinx.coroutines.launch

class FavoriteActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFavoriteBinding
    private lateinit var adapter: FavoriteAdapter
    /**
     * Holds the last list the server returned and is what clear-all walks; it starts empty, so
     * clearing before the first load finishes sends no requests.
     */
    private var favoriteList = listOf<FavoriteItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivityFavoriteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }

        // The delete callback launches in lifecycleScope, so its request is cancelled if the
        // activity is destroyed mid-call.
        adapter = FavoriteAdapter(
            onItemClick = { favorite ->
                val intent = Intent(this, PlayerActivity::class.java).apply {
                    putExtra("vod_id", favorite.vodId)
                    putExtra("vod_name", favorite.vodName)
                }
                startActivity(intent)
            },
            onDeleteClick = { favorite ->
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.toggleFavorite(favorite.vodId)
                        // Only code 1 counts as success here; on success the whole list is
                        // refetched instead of the row being dropped locally.
                        if (response.code == 1) {
                            Toast.makeText(this@FavoriteActivity, "已取消收藏", Toast.LENGTH_SHORT).show()
                            loadFavorites()
                        } else {
                            Toast.makeText(this@FavoriteActivity, response.msg, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@FavoriteActivity, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )

        // The column count comes from a resource so each configuration can supply its own value;
        // onConfigurationChanged reads it again.
        binding.rvFavorites.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_span_favorite))
        binding.rvFavorites.adapter = adapter

        loadFavorites()

        binding.btnClear.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("清空收藏")
                .setMessage("确定要清空所有收藏吗？")
                .setPositiveButton("确定") { _, _ -> clearAllFavorites() }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate on first launch, and afterwards each time the
        // activity returns to the foreground.
        loadFavorites()
    }

    /**
     * The safe cast leaves a non-grid layout manager untouched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (binding.rvFavorites.layoutManager as? GridLayoutManager)?.spanCount = resources.getInteger(R.integer.grid_span_favorite)
    }

    private fun clearAllFavorites() {
        lifecycleScope.launch {
            try {
                // Requests go one at a time in list order; an exception stops the loop, skipping
                // the remaining items and the reload.
                favoriteList.forEach { favorite ->
                    RetrofitClient.apiService.toggleFavorite(favorite.vodId)
                }
                Toast.makeText(this@FavoriteActivity, "已清空收藏", Toast.LENGTH_SHORT).show()
                loadFavorites()
            } catch (e: Exception) {
                Toast.makeText(this@FavoriteActivity, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun loadFavorites() {
        lifecycleScope.launch {
            try {
                binding.progressBar.visibility = View.VISIBLE
                val response = RetrofitClient.apiService.getFavorites(1, 100)
                binding.progressBar.visibility = View.GONE

                // A non-1 code or null info shows the message and the empty view but leaves the
                // previous items in the adapter.
                if (response.code == 1 && response.info != null) {
                    favoriteList = response.info.list
                    adapter.submitList(favoriteList)
                    binding.tvEmpty.visibility = if (favoriteList.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    Toast.makeText(this@FavoriteActivity, response.msg, Toast.LENGTH_SHORT).show()
                    binding.tvEmpty.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this@FavoriteActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                binding.tvEmpty.visibility = View.VISIBLE
            }
        }
    }
}
