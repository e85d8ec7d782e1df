/*
 * Downloads a URL into a local file on a background coroutine, resuming from a partial file
 * through an HTTP Range request and optionally checking an MD5 digest at the end. download
 * validates input and free space, then runs a retry loop that calls performDownload, which builds
 * the request and hands the response to handleResponse to stream bytes to disk. Two volatile flags
 * are shared across threads: isDownloading rejects overlapping calls, and isCancelled is polled
 * per chunk to stop. Every DownloadCallback call is posted through mainHandler, so it runs on the
 * main thread.
 */
package com.evdanex.video.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * OkHttp 下载管理器
 * 支持断点续传、进度回调、自动重试、MD5校验
 */
class OkHttpDownloadManager(private val context: Context) {

    /**
     * OkHttp's retryOnConnectionFailure retries connection failures inside a single call; this is
     * separate from the manager's own retry loop in download.
     */
    private val client = UnsafeOkHttpClient.createBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    @Volatile
    private var isCancelled = false
    @Volatile
    private var isDownloading = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * All four methods are invoked on the main thread, because this class posts every call through
     * mainHandler.
     */
    interface DownloadCallback {
        fun onProgress(progress: Int, downloadedBytes: Long, totalBytes: Long)
        fun onSuccess(file: File)
        fun onError(error: String)
        fun onCancelled()
    }

    /**
     * 检查存储空间是否充足
     */
    fun hasEnoughSpace(requiredBytes: Long): Boolean {
        // Measures free space on the volume that holds the app cache directory.
        val stat = StatFs(context.cacheDir.path)
        val availableBytes = stat.blockSizeLong * stat.availableBlocksLong
        // Requires 20% headroom: a 100 MB download needs more than 120 MB free.
        return availableBytes > (requiredBytes * 1.2).toLong() // 预留20%空间
    }

    /**
     * 下载文件（支持断点续传）
     * @param url 下载链接
     * @param file 目标文件
     * @param expectedSize 预期总字节数（用于进度计算）
     * @param expectedMd5 预期的MD5值（用于校验，为空则不校验）
     * @param maxRetries 最大重试次数
     * @param callback 下载回调
     */
    fun download(
        url: String, 
        file: File, 
        expectedSize: Long = 0,
        expectedMd5: String = "",
        maxRetries: Int = 3,
        callback: DownloadCallback
    ) {
        // A busy manager only shows a toast and returns, so the new caller's callback is never
        // invoked.
        if (isDownloading) {
            mainHandler.post {
                Toast.makeText(context, "下载正在进行中", Toast.LENGTH_SHORT).show()
            }
            return
        }
        
        if (url.isBlank()) {
            mainHandler.post {
                callback.onError("下载链接无效")
            }
            return
        }
        
        // 检查存储空间
        if (expectedSize > 0 && !hasEnoughSpace(expectedSize)) {
            mainHandler.post {
                callback.onError("存储空间不足，需要 ${formatFileSize(expectedSize)}")
            }
            return
        }
        
        // The flags are set before launching, so a second call made right after this one is
        // rejected by the guard above.
        isDownloading = true
        isCancelled = false

        CoroutineScope(Dispatchers.IO).launch {
            var retryCount = 0
            var success = false
            
            // retryCount rises only when an exception is thrown. A cancelled attempt returns false
            // and the loop ends through isCancelled. With maxRetries of zero or less, the body
            // never runs and no callback fires.
            while (retryCount < maxRetries && !success && !isCancelled) {
                try {
                    if (retryCount > 0) {
                        // 重试前等待一段时间
                        withContext(Dispatchers.IO) {
                            // The 2-second pause applies only to retries. The toast then shows
                            // progress such as 1/3.
                            Thread.sleep(2000L)
                        }
                        mainHandler.post {
                            Toast.makeText(context, "正在重试 (${retryCount}/${maxRetries})...", Toast.LENGTH_SHORT).show()
                        }
                    }
                    
                    success = performDownload(url, file, expectedSize, callback)
                    
                    if (success && !isCancelled) {
                        // 下载成功，进行MD5校验
                        if (expectedMd5.isNotBlank()) {
                            val actualMd5 = calculateMd5(file)
                            // calculateMd5 returns lowercase hex, so only the expected value needs
                            // lowercasing.
                            if (actualMd5 != expectedMd5.lowercase()) {
                                // MD5校验失败，删除文件
                                file.delete()
                                isDownloading = false
                                mainHandler.post {
                                    callback.onError("文件校验失败，请重新下载")
                                }
                                return@launch
                            }
                        }
                        
                        isDownloading = false
                        mainHandler.post {
                            callback.onSuccess(file)
                        }
                        return@launch
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // With maxRetries 3, the third exception ends the loop with onError carrying
                    // the last exception's message.
                    retryCount++
                    
                    if (retryCount >= maxRetries) {
                        isDownloading = false
                        mainHandler.post {
                            callback.onError("下载失败，已重试 $maxRetries 次: ${e.message}")
                        }
                        return@launch
                    }
                }
            }
            
            // onCancelled is posted only if the flag is set when the loop exits, including when
            // cancellation came after a successful transfer.
            if (isCancelled) {
                mainHandler.post {
                    callback.onCancelled()
                }
            }
            isDownloading = false
        }
    }

    private suspend fun performDownload(
        url: String, 
        targetFile: File, 
        expectedTotalBytes: Long,
        callback: DownloadCallback
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // 获取已下载的文件大小
            var downloadedBytes = if (targetFile.exists()) {
                targetFile.length()
            } else {
                0L
            }
            
            // 如果文件已经存在且大小匹配，则跳过下载
            if (expectedTotalBytes > 0 && downloadedBytes == expectedTotalBytes) {
                // A file already at the expected size is treated as complete without any request.
                // The caller still runs the MD5 check.
                return@withContext true
            }
            
            // 如果文件存在但大小异常（比预期大），删除重新下载
            if (downloadedBytes > 0 && expectedTotalBytes > 0 && downloadedBytes >= expectedTotalBytes) {
                // Since equal sizes returned above, only a file larger than expected reaches this
                // point and is restarted from zero.
                targetFile.delete()
                downloadedBytes = 0
            }

            // 新建下载请求
            val requestBuilder = Request.Builder()
                .url(url)
                .header("User-Agent", "EvdaNex-App/1.0")
            
            // 断点续传请求头
            if (downloadedBytes > 0 && (expectedTotalBytes == 0L || downloadedBytes < expectedTotalBytes)) {
                // For example, 1000 bytes on disk sends "bytes=1000-".
                requestBuilder.header("Range", "bytes=$downloadedBytes-")
            }

            val request = requestBuilder.build()
            val response = client.newCall(request).execute()
            
            // 处理 416 错误（Range 范围无效）
            if (response.code == 416) {
                // 服务器不支持该 Range，删除文件重新下载完整文件
                targetFile.delete()
                val fullRequest = Request.Builder()
                    .url(url)
                    .header("User-Agent", "EvdaNex-App/1.0")
                    .build()
                val fullResponse = client.newCall(fullRequest).execute()
                if (!fullResponse.isSuccessful) {
                    throw IOException("服务器返回错误: ${fullResponse.code}")
                }
                return@withContext handleResponse(fullResponse, targetFile, 0L, expectedTotalBytes, callback)
            }
            
            // isSuccessful covers every 2xx code, including 206. Any other code throws, and
            // download counts that as a retry.
            if (!response.isSuccessful && response.code != 206) {
                throw IOException("服务器返回错误: ${response.code}")
            }

            handleResponse(response, targetFile, downloadedBytes, expectedTotalBytes, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    private fun handleResponse(
        response: Response, 
        targetFile: File, 
        downloadedBytes: Long, 
        expectedTotalBytes: Long,
        callback: DownloadCallback
    ): Boolean {
        val responseBody = response.body
        // For a 206 response the body length is only the remaining part, so the total becomes
        // offset plus body length, e.g. 1000 + 4000 = 5000.
        val contentLength = responseBody?.contentLength() ?: 0L
        val actualTotalBytes = if (response.code == 206 && downloadedBytes > 0) {
            downloadedBytes + contentLength
        } else {
            if (contentLength > 0) contentLength else expectedTotalBytes
        }
        val totalBytes = actualTotalBytes

        val inputStream = responseBody?.byteStream() ?: throw IOException("响应体为空")
        
        // 使用 RandomAccessFile 支持断点续传写入
        val randomAccessFile = RandomAccessFile(targetFile, "rw")
        
        // Only a 206 with a non-zero offset appends. A 200 answer to a Range request truncates the
        // file and rewrites it from the start, so the file stays consistent.
        if (downloadedBytes > 0 && response.code == 206) {
            // 续传模式，从文件末尾继续写入
            randomAccessFile.seek(downloadedBytes)
        } else {
            // 新下载或非续传模式，从头开始
            randomAccessFile.setLength(0)
        }

        val buffer = ByteArray(8192)
        var bytesRead: Int
        var currentBytes = downloadedBytes
        var lastProgress = -1
        var lastUpdateTime = System.currentTimeMillis()

        try {
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                if (isCancelled) {
                    // Returning on cancel leaves the partial file on disk for a later resume.
                    return false
                }

                randomAccessFile.write(buffer, 0, bytesRead)
                currentBytes += bytesRead

                // 每 500ms 且进度变化时更新一次回调
                val currentTime = System.currentTimeMillis()
                // Progress is posted at most once per 500 ms and only when the whole percentage
                // changes. For example, 512 of 2048 bytes gives 25.
                if (currentTime - lastUpdateTime >= 500) {
                    val progress = if (totalBytes > 0) {
                        (currentBytes * 100 / totalBytes).toInt()
                    } else {
                        0
                    }

                    if (progress != lastProgress) {
                        lastProgress = progress
                        mainHandler.post {
                            callback.onProgress(progress, currentBytes, totalBytes)
                        }
                    }
                    lastUpdateTime = currentTime
                }
            }
            
            // 最终回调，确保100%显示
            val finalProgress = if (totalBytes > 0) 100 else 0
            mainHandler.post {
                callback.onProgress(finalProgress, currentBytes, totalBytes)
            }
        } finally {
            // The finally block closes both streams on a cancel return, a read error, or a normal
            // end.
            randomAccessFile.close()
            inputStream.close()
        }
        
        // 验证文件大小
        if (expectedTotalBytes > 0 && currentBytes != expectedTotalBytes) {
            // A size mismatch throws, so download retries. The next attempt resumes from the
            // current length, or deletes the file if it is now too large.
            throw IOException("文件大小不匹配: 期望 $expectedTotalBytes, 实际 $currentBytes")
        }
        
        return true
    }

    fun cancelDownload() {
        // Both the retry loop and the per-chunk check in handleResponse read this flag.
        isCancelled = true
        isDownloading = false
    }
    
    /**
     * 计算文件MD5
     */
    private fun calculateMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        val md5Bytes = digest.digest()
        // BigInteger drops leading zero bytes, so padStart restores the fixed 32-character hex
        // form.
        return BigInteger(1, md5Bytes).toString(16).padStart(32, '0')
    }
    
    /**
     * Uses 1024-based units with the default locale's formatting, e.g. 1536 becomes "1.50 KB".
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size >= 1024 * 1024 * 1024 -> String.format("%.2f GB", size / (1024.0 * 1024 * 1024))
            size >= 1024 * 1024 -> String.format("%.2f MB", size / (1024.0 * 1024))
            size >= 1024 -> String.format("%.2f KB", size / 1024.0)
            else -> "$size B"
        }
    }

    fun isDownloading(): Boolean = isDownloading
}
