/*
 * Shows how much space the app's caches use, lets the user clear each cache, and sets up automatic
 * cleanup. Every number comes from VideoCacheManager. updateStats reads these numbers on the IO
 * dispatcher inside lifecycleScope and writes them to the view binding back on the main thread. It
 * runs at creation, on refresh, after each clear, and once a second while the screen is resumed.
 * Each clear action follows the same path: an optional confirm dialog, setClearing(true) to lock
 * the buttons, the delete on IO, a stats reload, a toast, and setClearing(false) in a finally
 * block. The isClearing flag and the button tags are the state these steps share.
 */
package com.evdanex.video.ui.settings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.databinding.ActivityCacheStatsBinding
import com.evdanex.video.utils.MultiThreadHttpDataSource
import com.evdanex.video.utils.OrientationUtils
import com.evdanex.video.utils.SmbMultiThreadDataSource
import com.evdanex.video.utils.VideoCacheManager
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CacheStatsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCacheStatsBinding
    private lateinit var downloadSettings: DownloadSettings
    /**
     * Set by setClearing(true) and reset by the matching finally block; the confirm dialogs refuse
     * to open while it is true.
     */
    private var isClearing = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reloads the stats and re-posts itself, so once posted it repeats every 1000 ms on the main
     * looper until onPause removes it.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            updateStats()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivityCacheStatsBinding.inflate(layoutInflater)
        // Assigned before setupButtons runs, because setupAutoCleanSettings reads this lateinit
        // property and reading it unassigned throws.
        downloadSettings = DownloadSettings(this)
        setContentView(binding.root)

        setupToolbar()
        setupButtons()
        // Loads the stats once here; onResume also posts the repeating runnable, which triggers
        // another load right away.
        updateStats()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "缓存统计"
    }

    private fun setupButtons() {
        binding.btnClearAllCache.setOnClickListener {
            showClearCacheConfirmDialog()
        }

        binding.btnClearExpiredCache.setOnClickListener {
            clearExpiredCache()
        }

        binding.btnClearShortVideoCache.setOnClickListener {
            showClearShortVideoCacheConfirmDialog()
        }

        binding.btnClearApkUpdateCache.setOnClickListener {
            showClearApkUpdateCacheConfirmDialog()
        }

        binding.btnClearImageCache.setOnClickListener {
            showClearImageCacheConfirmDialog()
        }

        binding.btnRefresh.setOnClickListener {
            updateStats()
            Toast.makeText(this, "已刷新", Toast.LENGTH_SHORT).show()
        }

        setupAutoCleanSettings()
    }

    /**
     * Carries the four values gathered on the IO dispatcher back to the main thread as one
     * withContext result, so all the views are updated from the same read.
     */
    private data class CacheLoadResult(
        val stats: VideoCacheManager.CacheStatistics,
        val shortVideoSize: Long,
        val apkSize: Long,
        val imageSize: Long
    )

    /**
     * Locks or unlocks all clear buttons together. With value true, only the button passed in gets
     * the busy label. With false, every button holding a String tag gets its label back and its
     * tag cleared, so the unlock call needs no button argument. The refresh button follows the
     * same enabled state.
     */
    private fun setClearing(value: Boolean, button: MaterialButton? = null) {
        isClearing = value
        val allButtons = listOf(
            binding.btnClearAllCache,
            binding.btnClearExpiredCache,
            binding.btnClearShortVideoCache,
            binding.btnClearApkUpdateCache,
            binding.btnClearImageCache
        )

        if (value) {
            // The original label is kept in the tag so it can be restored afterwards
            button?.let {
                it.tag = it.text.toString()
                it.text = "清理中"
            }
            // Disables every clear button, not only the pressed one, while isClearing is true.
            allButtons.forEach { it.isEnabled = false }
            binding.btnRefresh.isEnabled = false
        } else {
            allButtons.forEach { btn ->
                (btn.tag as? String)?.let {
                    btn.text = it
                    btn.tag = null
                }
                btn.isEnabled = true
            }
            binding.btnRefresh.isEnabled = true
        }
    }

    /**
     * Each call launches its own coroutine and returns at once. The four sizes are read on
     * Dispatchers.IO, and the views are set after the switch back to the main thread, the only
     * thread that may touch them.
     */
    private fun updateStats() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                CacheLoadResult(
                    stats = VideoCacheManager.getCacheStatistics(),
                    shortVideoSize = VideoCacheManager.getShortVideoCacheSize(),
                    apkSize = VideoCacheManager.getApkUpdateCacheSize(),
                    imageSize = VideoCacheManager.getImageCacheSize()
                )
            }
            val stats = result.stats

            binding.tvTotalCacheSize.text = stats.getFormattedTotalSize()
            binding.tvTotalFiles.text = "${stats.totalFiles} 个文件"
            binding.tvVideoCount.text = "${stats.videoCount} 个视频"
            binding.tvExpiredCount.text = "${stats.expiredCount} 个过期"

            binding.tvShortVideoCacheSize.text = formatSize(result.shortVideoSize)
            binding.tvApkUpdateCacheSize.text = formatSize(result.apkSize)
            binding.tvImageCacheSize.text = formatSize(result.imageSize)

            updateVideoCacheGroups(stats.videoGroups)
        }
    }

    /**
     * Picks the largest unit the size reaches, stepping by 1024, and shows two decimals. For
     * example, 1,572,864 bytes is at least 1024 × 1024 but below 1024³, giving 1.50 MB, while 900
     * bytes stays 900 B. String.format uses the default locale, so the decimal mark can be a
     * comma.
     */
    private fun formatSize(size: Long): String {
        return when {
            size >= 1024 * 1024 * 1024 -> String.format("%.2f GB", size / (1024.0 * 1024 * 1024))
            size >= 1024 * 1024 -> String.format("%.2f MB", size / (1024.0 * 1024))
            size >= 1024 -> String.format("%.2f KB", size / 1024.0)
            else -> "$size B"
        }
    }

    /**
     * Builds one text block for tvCacheEntries. An empty list gives only the placeholder line.
     * Otherwise, each of the first 30 groups gets a numbered entry with name, source and episode,
     * size and segment count, last access time, and up to three segment sizes, followed by a blank
     * line.
     */
    private fun updateVideoCacheGroups(groups: List<VideoCacheManager.VideoCacheGroup>) {
        val sb = StringBuilder()

        if (groups.isEmpty()) {
            sb.append("暂无缓存数据")
        } else {
            // lastAccessTime goes through Date as epoch milliseconds and is shown as month-day
            // hour:minute in the device locale.
            val dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

            groups.take(30).forEachIndexed { index, group ->
                val status = if (group.isExpired()) "[已过期]" else ""
                // Names longer than 25 characters are cut to 25 and get "..." appended; the
                // expired marker is empty for groups that are not expired, which leaves a trailing
                // space.
                sb.append("${index + 1}. ${group.videoName.take(25)}${if (group.videoName.length > 25) "..." else ""} $status\n")
                sb.append("   来源: ${group.sourceName} | ${group.episodeName}\n")
                sb.append("   大小: ${group.getFormattedSize()} | 切片: ${group.segmentCount}个\n")
                sb.append("   访问: ${dateFormat.format(Date(group.lastAccessTime))}\n")

                // With 5 segments this prints the first three sizes and then a note that 2 more
                // exist; groups with no segments skip the line entirely.
                if (group.segments.isNotEmpty()) {
                    sb.append("   切片详情: ")
                    group.segments.take(3).forEachIndexed { i, seg ->
                        if (i > 0) sb.append(", ")
                        sb.append(seg.getFormattedSize())
                    }
                    if (group.segments.size > 3) {
                        sb.append(" ...还有${group.segments.size - 3}个")
                    }
                    sb.append("\n")
                }
                sb.append("\n")
            }

            // A closing line counts the groups left out by the cap of 30; for example, 42 groups
            // leave 12.
            if (groups.size > 30) {
                sb.append("... 还有 ${groups.size - 30} 个影片缓存 ...")
            }
        }

        binding.tvCacheEntries.text = sb.toString()
    }

    private fun showClearCacheConfirmDialog() {
        // The message embeds whatever total-size text is currently on screen, so it reflects the
        // last stats load, not a fresh one.
        if (isClearing) return
        AlertDialog.Builder(this)
            .setTitle("确认清理")
            .setMessage("确定要清理所有视频缓存吗？这将删除 ${binding.tvTotalCacheSize.text} 的数据。")
            .setPositiveButton("清理") { _, _ ->
                clearAllCache()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Clears the video cache and then both data sources' caches in one IO block. The finally block
     * hides the progress bar and unlocks the buttons even if one of these calls throws.
     */
    private fun clearAllCache() {
        lifecycleScope.launch {
            setClearing(true, binding.btnClearAllCache)
            binding.progressBar.visibility = View.VISIBLE

            try {
                withContext(Dispatchers.IO) {
                    VideoCacheManager.clearAllCache()
                    MultiThreadHttpDataSource.clearAllCache()
                    SmbMultiThreadDataSource.clearAllCache()
                }
                // updateStats starts its own coroutine, so this toast appears without waiting for
                // the refreshed sizes.
                updateStats()
                Toast.makeText(this@CacheStatsActivity, "缓存已清理", Toast.LENGTH_SHORT).show()
            } finally {
                binding.progressBar.visibility = View.GONE
                setClearing(false)
            }
        }
    }

    /**
     * Has no confirm dialog. The count returned by clearExpiredCache is passed out of withContext
     * and shown in the toast.
     */
    private fun clearExpiredCache() {
        lifecycleScope.launch {
            setClearing(true, binding.btnClearExpiredCache)
            binding.progressBar.visibility = View.VISIBLE

            try {
                val count = withContext(Dispatchers.IO) {
                    VideoCacheManager.clearExpiredCache()
                }
                updateStats()
                Toast.makeText(this@CacheStatsActivity, "已清理 $count 个过期缓存", Toast.LENGTH_SHORT).show()
            } finally {
                binding.progressBar.visibility = View.GONE
                setClearing(false)
            }
        }
    }

    /**
     * Only the confirm button starts the delete; cancel closes the dialog and changes nothing.
     */
    private fun showClearShortVideoCacheConfirmDialog() {
        if (isClearing) return
        AlertDialog.Builder(this)
            .setTitle("确认清理")
            .setMessage("确定要清理短视频缓存吗？这将删除相册中 EvdaNex 目录下的短视频。")
            .setPositiveButton("清理") { _, _ ->
                clearShortVideoCache()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Uses the same lock, delete, reload, toast, unlock sequence as clearAllCache, limited to the
     * short-video cache. clearApkUpdateCache and clearImageCache below repeat it for their own
     * caches.
     */
    private fun clearShortVideoCache() {
        lifecycleScope.launch {
            setClearing(true, binding.btnClearShortVideoCache)
            binding.progressBar.visibility = View.VISIBLE

            try {
                withContext(Dispatchers.IO) {
                    VideoCacheManager.clearShortVideoCache()
                }
                updateStats()
                Toast.makeText(this@CacheStatsActivity, "已清理", Toast.LENGTH_SHORT).show()
            } finally {
                binding.progressBar.visibility = View.GONE
                setClearing(false)
            }
        }
    }

    private fun showClearApkUpdateCacheConfirmDialog() {
        if (isClearing) return
        AlertDialog.Builder(this)
            .setTitle("确认清理")
            .setMessage("确定要清理安装包缓存吗？")
            .setPositiveButton("清理") { _, _ ->
                clearApkUpdateCache()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun clearApkUpdateCache() {
        lifecycleScope.launch {
            setClearing(true, binding.btnClearApkUpdateCache)
            binding.progressBar.visibility = View.VISIBLE

            try {
                withContext(Dispatchers.IO) {
                    VideoCacheManager.clearApkUpdateCache()
                }
                updateStats()
                Toast.makeText(this@CacheStatsActivity, "已清理", Toast.LENGTH_SHORT).show()
            } finally {
                binding.progressBar.visibility = View.GONE
                setClearing(false)
            }
        }
    }

    private fun showClearImageCacheConfirmDialog() {
        if (isClearing) return
        AlertDialog.Builder(this)
            .setTitle("确认清理")
            .setMessage("确定要清理图片缓存吗？这将删除相册中 EvdaNex 目录下的图片。")
            .setPositiveButton("清理") { _, _ ->
                clearImageCache()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun clearImageCache() {
        lifecycleScope.launch {
            setClearing(true, binding.btnClearImageCache)
            binding.progressBar.visibility = View.VISIBLE

            try {
                withContext(Dispatchers.IO) {
                    VideoCacheManager.clearImageCache()
                }
                updateStats()
                Toast.makeText(this@CacheStatsActivity, "已清理", Toast.LENGTH_SHORT).show()
            } finally {
                binding.progressBar.visibility = View.GONE
                setClearing(false)
            }
        }
    }

    /**
     * The initial state comes from downloadSettings. The hours field is enabled and fully opaque
     * only when auto-clean is on; otherwise it is dimmed to 40%. The switch listener writes each
     * change to the settings immediately and applies the same enable and alpha rules.
     */
    private fun setupAutoCleanSettings() {
        binding.switchAutoClean.isChecked = downloadSettings.isAutoCleanCache
        binding.etCleanHours.setText(downloadSettings.cacheCleanHours.toString())
        binding.layoutCleanHours.isEnabled = downloadSettings.isAutoCleanCache
        binding.etCleanHours.isEnabled = downloadSettings.isAutoCleanCache
        binding.etCleanHours.alpha = if (downloadSettings.isAutoCleanCache) 1.0f else 0.4f

        binding.switchAutoClean.setOnCheckedChangeListener { _, isChecked ->
            downloadSettings.isAutoCleanCache = isChecked
            binding.layoutCleanHours.isEnabled = isChecked
            binding.etCleanHours.isEnabled = isChecked
            binding.etCleanHours.alpha = if (isChecked) 1.0f else 0.4f
        }

        // The hours value is saved only when the field loses focus. Text that does not parse as an
        // Int, such as an empty field or "12h", leaves the setting unwritten and puts the stored
        // value back. A valid number is written, and the field is then reset to what the getter
        // returns.
        binding.etCleanHours.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val hours = binding.etCleanHours.text.toString().toIntOrNull()
                if (hours != null) {
                    downloadSettings.cacheCleanHours = hours
                    binding.etCleanHours.setText(downloadSettings.cacheCleanHours.toString())
                } else {
                    binding.etCleanHours.setText(downloadSettings.cacheCleanHours.toString())
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow enabled in setupToolbar arrives as android.R.id.home and simply
        // finishes the activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Pairs with removeCallbacks in onPause, so the one-second refresh loop runs only while
        // the activity is resumed and stops rescheduling once it pauses.
        handler.post(updateRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(updateRunnable)
    }
}
