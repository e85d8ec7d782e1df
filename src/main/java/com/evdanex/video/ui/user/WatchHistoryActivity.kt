/*
 * Shows the user's watch history as a grid of server entries and lets the user open one in the
 * player, delete one, or clear them all after a confirmation dialog. Every load goes through
 * loadWatchHistory, which fetches the list in a lifecycle coroutine and hands it to
 * WatchHistoryAdapter. The adapter only reports clicks, and this activity does the navigation and
 * the API calls. After a successful delete or clear the whole list is fetched again rather than
 * edited locally.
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
import com.evdanex.video.databinding.ActivityWatchHistoryBinding
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.utils.OrientationUtils

import kotlinx.coroutines.launch

/**
 * 观看历史列表 Activity
 */
class WatchHistoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWatchHistoryBinding
    private lateinit var adapter: WatchHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivityWatchHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 设置返回按钮
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        // The adapter must exist before loadWatchHistory runs below, because that coroutine calls
        // adapter.submitList and the lateinit field would otherwise throw.
        adapter = WatchHistoryAdapter(
            onItemClick = { history ->
                val intent = Intent(this, PlayerActivity::class.java).apply {
                    // PlayerActivity receives the video through the extras "vod_id" and
                    // "vod_name".
                    putExtra("vod_id", history.vodId)
                    putExtra("vod_name", history.vodName)
                }
                startActivity(intent)
            },
            onDeleteClick = { history ->
                lifecycleScope.launch {
                    try {
                        // An entry is deleted by its ulogId, the same key the adapter's
                        // DiffCallback uses to tell rows apart.
                        val response = RetrofitClient.apiService.deleteWatchHistory(history.ulogId)
                        // Only code 1 counts as success; any other code shows the server's msg
                        // instead.
                        if (response.code == 1) {
                            Toast.makeText(this@WatchHistoryActivity, "已删除", Toast.LENGTH_SHORT).show()
                            // The list is reloaded rather than edited in place; the adapter's
                            // diffing then removes just the deleted row.
                            loadWatchHistory()
                        } else {
                            Toast.makeText(this@WatchHistoryActivity, response.msg, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@WatchHistoryActivity, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )

        // The column count comes from a resource, so it can differ by configuration, and
        // onConfigurationChanged re-reads it.
        binding.rvHistory.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_span_history))
        binding.rvHistory.adapter = adapter

        // onResume also calls loadWatchHistory, so a fresh start sends two requests for the list.
        loadWatchHistory()

        // 清空历史按钮
        binding.btnClear.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("清空观看历史")
                .setMessage("确定要清空所有观看历史吗？")
                .setPositiveButton("确定") { _, _ ->
                    clearAllHistory()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up entries added or changed while the user was away, for example
        // after returning from PlayerActivity.
        loadWatchHistory()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // If the layout manager is not a GridLayoutManager, the method returns without changing
        // anything.
        val lm = binding.rvHistory.layoutManager as? GridLayoutManager ?: return
        // This runs only when the activity handles the change itself instead of being recreated;
        // the span is then read again for the new configuration.
        lm.spanCount = resources.getInteger(R.integer.grid_span_history)
    }

    private fun clearAllHistory() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.clearWatchHistory()
                if (response.code == 1) {
                    Toast.makeText(this@WatchHistoryActivity, "已清空观看历史", Toast.LENGTH_SHORT).show()
                    loadWatchHistory()
                } else {
                    Toast.makeText(this@WatchHistoryActivity, response.msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@WatchHistoryActivity, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadWatchHistory() {
        lifecycleScope.launch {
            try {
                binding.progressBar.visibility = View.VISIBLE

                // Only page 1 with up to 100 entries is requested, and nothing here asks for later
                // pages.
                val response = RetrofitClient.apiService.getWatchHistory(1, 100)

                // The spinner is hidden before the result is checked, so both the success and the
                // error branch end with it gone; the catch block hides it separately.
                binding.progressBar.visibility = View.GONE

                // A response with code 1 but a null info falls through to the error branch.
                if (response.code == 1 && response.info != null) {
                    adapter.submitList(response.info.list)
                    // For an empty list the empty label is shown, and the adapter still receives
                    // the empty list so that old rows are cleared.
                    binding.tvEmpty.visibility = if (response.info.list.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    Toast.makeText(this@WatchHistoryActivity, response.msg, Toast.LENGTH_SHORT).show()
                    binding.tvEmpty.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this@WatchHistoryActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                binding.tvEmpty.visibility = View.VISIBLE
            }
        }
    }
}
