/*
 * Downloads an update file through an OkHttpDownloadManager into filesDir/updates, first rejecting
 * a blank URL, a download already running, or too little free space, and relays every progress and
 * result event to the caller's DownloadCallback. The single downloadManager field is the shared
 * state: startDownload replaces it, and isDownloading, cancelDownload and cleanup all act on
 * whichever instance is current. installApk takes a finished file and opens the system installer
 * through an ACTION_VIEW intent. calculateMd5 and formatFileSize are standalone helpers.
 */
package com.evdanex.video.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * APK 下载管理辅助类 - 基于 OkHttp 实现（支持重试）
 */
class DownloadManagerHelper(private val context: Context) {
    
    /**
     * Null until the first accepted startDownload. Its state alone decides isDownloading.
     */
    private var downloadManager: OkHttpDownloadManager? = null
    private var currentCallback: DownloadCallback? = null
    
    /**
     * Mirrors OkHttpDownloadManager.DownloadCallback, and startDownload forwards each event one to
     * one.
     */
    interface DownloadCallback {
        fun onProgress(progress: Int, downloadedBytes: Long, totalBytes: Long)
        fun onSuccess(file: File)
        fun onError(error: String)
        fun onCancelled()
    }
    
    /**
     * 检查存储空间是否充足
     * @param requiredBytes 需要的空间大小（字节）
     * @return true 如果空间充足
     */
    fun hasEnoughSpace(requiredBytes: Long): Boolean {
        // Free space is measured on the volume holding cacheDir. For 100 MB required, more than
        // 120 MB must be available.
        val stat = StatFs(context.cacheDir.path)
        val availableBytes = stat.availableBlocksLong * stat.blockSizeLong
        // 预留 20% 空间作为缓冲
        return availableBytes > (requiredBytes * 1.2).toLong()
    }
    
    /**
     * 开始下载 APK
     * @param url 下载链接
     * @param fileName 保存的文件名
     * @param expectedSize 预期文件大小
     * @param expectedMd5 预期MD5（用于完整性校验）
     * @param downloadCallback 下载回调
     * @return 是否成功开始下载
     */
    fun startDownload(url: String, fileName: String, expectedSize: Long = 0, expectedMd5: String = "", downloadCallback: DownloadCallback): Boolean {
        // Rejects a second start while a transfer runs. This path shows a toast and returns false
        // without calling the callback, unlike the checks below.
        if (isDownloading()) {
            Toast.makeText(context, "下载正在进行中", Toast.LENGTH_SHORT).show()
            return false
        }
        
        if (url.isBlank()) {
            downloadCallback.onError("下载链接无效")
            return false
        }
        
        // 检查存储空间（如果有预期大小）
        if (expectedSize > 0 && !hasEnoughSpace(expectedSize)) {
            // Reached only for a positive expectedSize. A size of 0 means unknown and skips the
            // space check entirely.
            downloadCallback.onError("存储空间不足，需要 ${formatFileSize(expectedSize)}")
            return false
        }
        
        currentCallback = downloadCallback
        
        val updateDir = File(context.filesDir, "updates").apply {
            if (!exists()) mkdirs()
        }
        val targetFile = File(updateDir, fileName)
        
        // Each accepted start builds a fresh manager with up to 3 retries. The size and MD5 values
        // are passed along for its own checks.
        downloadManager = OkHttpDownloadManager(context)
        downloadManager?.download(
            url = url,
            file = targetFile,
            expectedSize = expectedSize,
            expectedMd5 = expectedMd5,
            maxRetries = 3,
            callback = object : OkHttpDownloadManager.DownloadCallback {
                override fun onProgress(progress: Int, downloadedBytes: Long, totalBytes: Long) {
                    downloadCallback.onProgress(progress, downloadedBytes, totalBytes)
                }
                
                override fun onSuccess(file: File) {
                    downloadCallback.onSuccess(file)
                }
                
                override fun onError(error: String) {
                    downloadCallback.onError(error)
                }
                
                override fun onCancelled() {
                    downloadCallback.onCancelled()
                }
            }
        )
        
        // True only means the download was handed off. Success or failure arrives later through
        // the callback.
        Toast.makeText(context, "开始下载更新", Toast.LENGTH_SHORT).show()
        return true
    }
    
    /**
     * 取消下载
     */
    fun cancelDownload() {
        downloadManager?.cancelDownload()
    }
    
    /**
     * 安装 APK
     * @param file 已下载的 APK 文件
     */
    fun installApk(file: File) {
        android.util.Log.d("DownloadManagerHelper", "开始安装APK: ${file.absolutePath}")
        android.util.Log.d("DownloadManagerHelper", "文件是否存在: ${file.exists()}")
        android.util.Log.d("DownloadManagerHelper", "文件大小: ${file.length()}")
        
        if (!file.exists()) {
            android.util.Log.e("DownloadManagerHelper", "安装包不存在")
            Toast.makeText(context, "安装包不存在", Toast.LENGTH_SHORT).show()
            return
        }
        
        android.util.Log.d("DownloadManagerHelper", "构建安装Intent...")
        android.util.Log.d("DownloadManagerHelper", "SDK版本: ${Build.VERSION.SDK_INT}")
        android.util.Log.d("DownloadManagerHelper", "包名: ${context.packageName}")
        
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // 如果上下文不是Activity，需要添加FLAG_ACTIVITY_NEW_TASK
            if (context !is Activity) {
                android.util.Log.d("DownloadManagerHelper", "使用Application上下文，添加FLAG_ACTIVITY_NEW_TASK")
                // This assignment replaces all flags, so it must come before the addFlags calls
                // below or it would erase them.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            
            // 添加授予读取权限标志，确保安装程序可以读取APK文件
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            // 添加清除顶部标志
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            
            // From API 24 a content URI from FileProvider is used, with the authority packageName
            // plus ".fileprovider". getUriForFile throws if the file lies outside the provider's
            // configured paths. That exception is rethrown here, outside the try below, so
            // installApk throws rather than showing a toast.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0 及以上使用 FileProvider
                android.util.Log.d("DownloadManagerHelper", "使用FileProvider获取URI")
                try {
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file
                    ).also {
                        android.util.Log.d("DownloadManagerHelper", "FileProvider URI: $it")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("DownloadManagerHelper", "FileProvider获取URI失败", e)
                    throw e
                }
            } else {
                android.util.Log.d("DownloadManagerHelper", "使用普通URI")
                Uri.fromFile(file)
            }
            
            // 设置 APK 类型的 URI
            setDataAndType(uri, "application/vnd.android.package-archive")
        }
        
        // Failures such as no activity to handle the intent are logged and shown as a toast
        // instead of propagating.
        try {
            android.util.Log.d("DownloadManagerHelper", "启动安装Activity...")
            context.startActivity(intent)
            android.util.Log.d("DownloadManagerHelper", "安装Activity启动成功")
        } catch (e: Exception) {
            android.util.Log.e("DownloadManagerHelper", "安装失败", e)
            e.printStackTrace()
            Toast.makeText(context, "安装失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 计算文件MD5（用于完整性校验）
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun calculateMd5(file: File): String {
        // The file is read in 8 KB chunks, so memory use does not grow with the file size.
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { fis ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        val md5Bytes = digest.digest()
        // Signum 1 keeps the 16-byte digest positive. toString(16) drops leading zeros, and
        // padStart restores the full 32 hex digits, so a digest starting 0x0a still begins with
        // "0a".
        val bigInt = java.math.BigInteger(1, md5Bytes)
        return bigInt.toString(16).padStart(32, '0')
    }
    
    /**
     * 格式化文件大小
     */
    private fun formatFileSize(size: Long): String {
        // Uses binary units checked from largest down. For example, 1536 gives "1.50 KB" and
        // 5242880 gives "5.00 MB".
        return when {
            size >= 1024 * 1024 * 1024 -> String.format("%.2f GB", size / 1024.0 / 1024.0 / 1024.0)
            size >= 1024 * 1024 -> String.format("%.2f MB", size / 1024.0 / 1024.0)
            size >= 1024 -> String.format("%.2f KB", size / 1024.0)
            else -> "$size B"
        }
    }
    
    /**
     * 检查是否正在下载
     */
    fun isDownloading(): Boolean {
        // False when no download has ever been started.
        return downloadManager?.isDownloading() ?: false
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        // Cancels any running transfer and drops the stored callback reference.
        cancelDownload()
        currentCallback = null
    }
}
