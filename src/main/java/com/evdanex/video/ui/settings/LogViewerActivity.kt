/*
 * Shows this app's recent logcat lines on screen and lets the user copy, save, refresh or clear
 * them. onCreate calls loadLogs, which builds a header plus filtered logcat output off the main
 * thread and then puts it in both the text view and logBuilder. Copy and download read from
 * logBuilder, so they act on the last loaded text. Clear wipes the device log buffer and empties
 * logBuilder, so copy and download have nothing to use until a refresh.
 */
package com.evdanex.video.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityLogViewerBinding
import com.evdanex.video.utils.OrientationUtils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 日志查看Activity
 * 显示应用内部日志,支持复制到剪贴板或保存到文件
 */
class LogViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogViewerBinding
    /**
     * Holds the text of the last load; it is empty before the first load finishes and after a
     * clear, and copyLogs and downloadLogs both check for that.
     */
    private val logBuilder = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 应用平板屏幕方向设置
        OrientationUtils.applyTabletOrientation(this)

        binding = ActivityLogViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        loadLogs()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "日志查看"
    }

    private fun loadLogs() {
        lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE
            // collectLogs starts a process and reads all of its output, so it runs on the IO
            // dispatcher; the lines after this resume on the main thread to touch the views.
            val logs = withContext(Dispatchers.IO) {
                collectLogs()
            }
            logBuilder.clear()
            logBuilder.append(logs)
            binding.tvLogs.text = logs
            binding.progressBar.visibility = View.GONE
        }
    }

    /**
     * 收集应用日志
     */
    private fun collectLogs(): String {
        val sb = StringBuilder()
        sb.append("=== EvdaNex 应用日志 ===\n")
        sb.append("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}\n")
        sb.append("版本: ${packageManager.getPackageInfo(packageName, 0).versionName}\n")
        sb.append("================================\n\n")

        // 收集 logcat 日志
        try {
            // -d dumps the current buffer and exits, so readLine reaches end of stream and the
            // loop ends; *:D keeps Debug priority and above.
            val process = Runtime.getRuntime().exec("logcat -d -v threadtime *:D")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            var count = 0
            val maxLines = 1000 // 最多收集1000行相关日志

            // Only matching lines count toward the cap, so a dump of 5000 lines with 1200 matches
            // keeps the first 1000 matches and stops reading there.
            while (reader.readLine().also { line = it } != null && count < maxLines) {
                // 过滤相关日志
                if (line!!.contains("EvdaNex", ignoreCase = true) ||
                    line!!.contains("VideoCache", ignoreCase = true) ||
                    line!!.contains("MultiThread", ignoreCase = true) ||
                    line!!.contains("PlayManager", ignoreCase = true)) {
                    // A line is kept if any of the four words appears anywhere in it, in any
                    // letter case, whether in the tag or the message.
                    sb.append(line).append("\n")
                    count++
                }
            }
            reader.close()

            // Zero covers both empty logcat output and output in which no line matched.
            if (count == 0) {
                sb.append("未找到应用相关日志\n")
            }
        } catch (e: Exception) {
            // The header written above stays, so the view still shows the time and version next to
            // the error.
            sb.append("读取日志失败: ${e.message}\n")
            e.printStackTrace()
        }

        return sb.toString()
    }

    /**
     * 复制日志到剪贴板
     */
    private fun copyLogs() {
        val logs = logBuilder.toString()
        if (logs.isEmpty()) {
            Toast.makeText(this, "没有可复制的日志", Toast.LENGTH_SHORT).show()
            return
        }

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("EvdaNex Logs", logs)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "日志已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    /**
     * 下载日志到文件
     */
    private fun downloadLogs() {
        val logs = logBuilder.toString()
        if (logs.isEmpty()) {
            Toast.makeText(this, "没有可下载的日志", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            binding.progressBar.visibility = View.VISIBLE
            val success = withContext(Dispatchers.IO) {
                // The string is read from logBuilder before launching, so a refresh during the
                // save does not change what is written.
                saveLogsToFile(logs)
            }
            binding.progressBar.visibility = View.GONE

            if (success) {
                Toast.makeText(this@LogViewerActivity, "日志已保存到 Download/EvdaNex_logs", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@LogViewerActivity, "保存日志失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 保存日志到文件
     */
    private fun saveLogsToFile(logs: String): Boolean {
        return try {
            // The result of mkdirs is not checked; if the folder cannot be made, writeText throws
            // and this returns false.
            val downloadDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            val appDir = File(downloadDir, "EvdaNex_logs")
            if (!appDir.exists()) {
                appDir.mkdirs()
            }

            // The name is precise to the second, so two saves within the same second target the
            // same file and the second write replaces it.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val logFile = File(appDir, "evdanex_logs_$timestamp.txt")

            logFile.writeText(logs)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 清空日志
     */
    private fun clearLogs() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // The clear command is only started, not waited for; the catch sees only
                    // failures to start it.
                    Runtime.getRuntime().exec("logcat -c")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // With the buffer emptied, copy and download report no logs until a refresh reloads
            // them.
            logBuilder.clear()
            binding.tvLogs.text = "日志已清空\n"
            Toast.makeText(this@LogViewerActivity, "日志已清空", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_log_viewer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_copy -> {
                copyLogs()
                true
            }
            R.id.action_download -> {
                downloadLogs()
                true
            }
            R.id.action_refresh -> {
                // The toast appears at once, before the launched load has finished.
                loadLogs()
                Toast.makeText(this, "已刷新", Toast.LENGTH_SHORT).show()
                true
            }
            R.id.action_clear -> {
                clearLogs()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
