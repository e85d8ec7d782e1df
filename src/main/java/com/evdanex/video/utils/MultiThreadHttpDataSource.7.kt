package com.evdanex.video.utils

import android.content.Context
import android.util.Log
import androidx.media3.datasource.BaseDataSource
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request

class MultiThreadHttpDataSource(
    context: Context? = null
) : BaseDataSource(true) {

    /** 每轮HLS预取任务管理 */
    class HlsPrefetchRound {
        val tasks = ConcurrentHashMap<String, Future<*>>()
        /**
         * Checked before each attempt and during every read, so setting it stops the whole round.
         */
        val cancelled = AtomicBoolean(false)  // 整轮是否被取消
    }

    companion object {
        private const val MAX_RETRIES = 2

        /** HLS预取轮次追踪 */
        private val hlsPrefetchRounds = ConcurrentHashMap<String, HlsPrefetchRound>()

        /** 正在预取中的HLS段URL */
        private val hlsActiveSegmentUrls: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * 根据URL取消所有轮次中对应的HLS预取任务
         */
        private fun cancelHlsPrefetchTask(urlString: String) {
            // The same URL can sit in several rounds, and it is removed and cancelled in each one.
            hlsPrefetchRounds.values.forEach { round ->
                round.tasks.remove(urlString)?.cancel(true)
            }
        }

        /**
         * 等待HLS分片预取完成（轮询缓存文件）
         * 如果该段不在预取中，直接返回false
         * 如果超时，取消预取任务并返回缓存中是否已有数据
         */
        private fun waitForHlsSegmentPrefetch(urlString: String, cacheFile: File): Boolean {
            // A false result tells the caller that no prefetch is running, so it must fetch the
            // segment itself.
            if (!hlsActiveSegmentUrls.contains(urlString)) return false

            Log.d("MultiThreadHttpDS", "当前段正在预取中，等待完成: ${urlString.take(60)}...")
            val timeout = 10000L
            val end = System.currentTimeMillis() + timeout
            while (System.currentTimeMillis() < end) {
                // 每 50ms 轮询检查缓存——预取完成后下一次轮询即命中
                if (cacheFile.exists() && cacheFile.length() > 0) return true
                // The marker was cleared without a cache file, so the prefetch failed; the file is
                // checked once more below.
                if (!hlsActiveSegmentUrls.contains(urlString)) break  // 预取已结束
                Thread.sleep(50)
            }

            // 超时（10秒）— 取消预取任务，最多再等3秒让其退出
            if (cacheFile.exists() && cacheFile.length() > 0) return true
            Log.w("MultiThreadHttpDS", "等待在途预取超时(${timeout}ms)，取消并接管: ${urlString.take(60)}...")
            // Cancel first, then give the task up to 3s to see the interrupt and remove its own
            // marker.
            cancelHlsPrefetchTask(urlString)
            val cancelWindowEnd = System.currentTimeMillis() + 3000
            while (hlsActiveSegmentUrls.contains(urlString) && System.currentTimeMillis() < cancelWindowEnd) {
                Thread.sleep(50)
            }
            // 取消了预取任务，不会再等了——直接移除 active 标记
            hlsActiveSegmentUrls.remove(urlString)
            return cacheFile.exists() && cacheFile.length() > 0
        }

        /**
         * 带重试的HLS段预取
         *
         * 逻辑：
         * 1. 检查HLS预取轮次是否已取消
         * 2. 下载段到缓存，失败则重试，最多 MAX_RETRIES 次
         * 3. 成功则段文件写入缓存目录
         */
        private fun downloadHlsSegmentWithRetry(
            urlString: String,
            cacheFile: File,
            round: HlsPrefetchRound
        ): Boolean {
            // With MAX_RETRIES = 2 this makes two attempts in total, which is one retry.
            repeat(MAX_RETRIES) { attempt ->
                if (round.cancelled.get()) return false

                val success = downloadHlsSegmentToCache(urlString, cacheFile, round.cancelled)
                if (success) return true

                if (attempt + 1 < MAX_RETRIES) {
                    Log.d("MultiThreadHttpDS", "HLS段预取失败，重试第${attempt + 1}次: ${urlString.take(60)}...")
                }
            }
            Log.w("MultiThreadHttpDS", "HLS段预取最终失败，放弃: ${urlString.take(60)}...")
            return false
        }

        /**
         * 单连接下载HLS段到临时文件，完成后重命名为缓存文件
         * 下载过程中可通过 cancelled 或线程中断取消
         */
        private fun downloadHlsSegmentToCache(
            urlString: String,
            cacheFile: File,
            cancelled: AtomicBoolean?
        ): Boolean {
            // This suffix differs from the parallel path's ".dl.tmp", so the two paths for the
            // same segment never write one temp file.
            val tmpFile = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
            try {
                val request = Request.Builder()
                    .url(urlString)
                    .header("User-Agent", "ExampleApp/1.0 (Android; MultiThreadHttpDataSource)")
                    .header("Accept-Encoding", "identity")
                    .build()

                val client = getOkHttpClient()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w("MultiThreadHttpDS", "HLS段预取响应失败: code=${response.code}, url=${urlString.take(60)}...")
                        tmpFile.delete()
                        return false
                    }
                    val body = response.body ?: run {
                        tmpFile.delete()
                        return false
                    }
                    FileOutputStream(tmpFile).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(65536)
                            var bytesRead: Int
                            while (true) {
                                // Cancellation is checked before every 64 KiB read, so a stop
                                // takes effect within one read.
                                if (cancelled?.get() == true ||
                                    Thread.currentThread().isInterrupted
                                ) {
                                    Log.d("MultiThreadHttpDS", "HLS段预取已取消，中止下载: ${urlString.take(60)}...")
                                    tmpFile.delete()
                                    return false
                                }
                                bytesRead = input.read(buffer)
                                if (bytesRead < 0) break
                                output.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                }

                // An empty body counts as failure, because waiters treat only a non-empty cache
                // file as done.
                if (tmpFile.length() <= 0) {
                    tmpFile.delete()
                    return false
                }
                // 取消场景：下载完成后被取消，清理临时文件
                if (cancelled?.get() == true) {
                    tmpFile.delete()
                    return false
                }

                // Writing to a temp file and then renaming means readers never see a half-written
                // cache file.
                if (!tmpFile.renameTo(cacheFile)) {
                    // 同批次预取可能已写入同名HLS段文件，视为竞争成功并清理临时文件。
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        tmpFile.delete()
                        return true
                    }
                    Log.w("MultiThreadHttpDS", "HLS段预取重命名失败: ${tmpFile.absolutePath}")
                    tmpFile.delete()
                    return false
                }
                Log.d("MultiThreadHttpDS", "HLS段预取完成: ${cacheFile.name}, 大小=${cacheFile.length()}")
                return true
            } catch (e: Exception) {
                Log.w("MultiThreadHttpDS", "HLS段预取下载失败: ${urlString.take(60)}..., ${e.message}")
                tmpFile.delete()
                return false
            } finally {
                // finally 兜底：防 OOM/StackOverflow 等非 Exception Throwable 绕过 catch，导致 .tmp 残留
                tmpFile.delete()
            }
        }

        /**
         * 探测HLS段的文件大小
         *
         * 通过单字节 Range 请求探测 Content-Range 头获取总大小。
         * 用于决定段预取是否应启用分片并行下载。
         *
         * @param urlString HLS分片URL
         * @return 文件总大小（从 Content-Range header 解析），-1表示源站不支持Range或探测失败
         */
        private fun probeHlsSegmentSize(urlString: String): Long {
            return try {
                val request = Request.Builder()
                    .url(urlString)
                    .header("Range", "bytes=0-0")
                    .header("User-Agent", "ExampleApp/1.0 (Android; MultiThreadHttpDataSource)")
                    .header("Accept-Encoding", "identity")
                    .build()
                getOkHttpClient().newCall(request).execute().use { response ->
                    if (response.code == 206) {
                        val contentRange = response.header("Content-Range") ?: ""
                        // A header such as "bytes 0-0/12345" yields 12345. A "*" total or a
                        // missing header gives -1.
                        contentRange.substringAfterLast("/").toLongOrNull() ?: -1L
                    } else {
                        Log.d("MultiThreadHttpDS", "源站不支持Range探测: code=${response.code}, url=${urlString.take(60)}...")
                        -1L
                    }
                }
            } catch (e: Exception) {
                Log.w("MultiThreadHttpDS", "探测HLS段大小失败: ${urlString.take(60)}..., ${e.message}")
                -1L
            }
        }

        /**
         * 分片并行下载 HLS 段到缓存
         *
         * 逻辑：
         * 1. 探测文件大小
         * 2. 若源站支持 Range 且文件达到 2MB：分片并行下载 → 写入完整文件后重命名为缓存文件
         * 3. 否则返回 false，不启用分片并行下载
         *
         * 分片数：≥8MB 用8片，≥4MB 用6片，否则用4片。写到临时文件再 rename，避免写缓存时被读到半文件。
         *
         * @param urlString 段URL
         * @param cacheFile 最终缓存文件路径
         * @return 是否成功将完整段写入 cacheFile
         */
        private fun downloadHlsSegmentParallel(urlString: String, cacheFile: File): Boolean {
            val startTime = System.currentTimeMillis()

            val totalSize = probeHlsSegmentSize(urlString)

            // A -1 from the probe is also below the threshold, so an unknown size never uses
            // parallel chunks.
            if (totalSize < 2 * 1024 * 1024L) {
                // 大小未知或小于 2MB → 不分片
                Log.d("MultiThreadHttpDS", "HLS段大小${if (totalSize >= 0) "${totalSize}B" else "未知或源站不支持Range"}，" +
                    "不启用分片并行下载")
                return false
            }

            // 按大小决定分片数
            val chunkCount = if (totalSize >= 8 * 1024 * 1024) 8 else if (totalSize >= 4 * 1024 * 1024) 6 else 4
            Log.d("MultiThreadHttpDS", "HLS段分片并行下载: 大小=${totalSize / 1024}KB, 分片数=$chunkCount, url=${urlString.take(60)}...")

            // 分配分片任务，在共享线程池中并行下载
            val tmpFile = File(cacheFile.parentFile, "${cacheFile.name}.dl.tmp")
            // Clear any leftover partial file first, because the final check compares this file's
            // length with totalSize and stale bytes would skew it.
            tmpFile.delete()
            val futures = ArrayList<Future<Boolean>>()

            // Worked example: 5,000,003 bytes with 6 chunks gives chunkSize 833,333. Chunk 5
            // starts at 4,166,665 and its end is forced to 5,000,002, so the last chunk takes the
            // remainder.
            val chunkSize = totalSize / chunkCount
            try {
                for (i in 0 until chunkCount) {
                    val start = i * chunkSize
                    val end = if (i == chunkCount - 1) totalSize - 1 else start + chunkSize - 1
                    futures.add(getSharedExecutor().submit(Callable {
                        downloadHlsRange(urlString, tmpFile, start, end)
                    }))
                }

                // 等待所有分片完成（总超时预算，防单段卡死阻塞）
                val totalTimeoutMs = 30000L
                // One deadline is shared by all futures, so each get only waits for what is left.
                // The whole wait stays within 30s rather than 30s per chunk.
                val deadline = System.currentTimeMillis() + totalTimeoutMs
                for (future in futures) {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) throw TimeoutException("分片并行下载总超时(${totalTimeoutMs}ms)")
                    // A single failed chunk aborts the download; the catch then cancels every
                    // future, including ones that are still running.
                    if (!future.get(remaining, TimeUnit.MILLISECONDS)) {
                        throw Exception("分片下载不完整")
                    }
                }

                // 校验大小
                if (tmpFile.length() != totalSize) {
                    throw Exception("分片下载大小不符: ${tmpFile.length()} != $totalSize")
                }

                // 下载完成后重命名到缓存目录
                if (!tmpFile.renameTo(cacheFile)) {
                    // 重命名失败可能目标文件已存在且非空（其他预取任务已完成）
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        tmpFile.delete()
                        return true
                    }
                    throw Exception("重命名缓存文件失败: ${cacheFile.absolutePath}")
                }

                val elapsed = System.currentTimeMillis() - startTime
                Log.d("MultiThreadHttpDS", "HLS段分片并行下载完成: ${cacheFile.name}, 大小=${totalSize / 1024}KB, " +
                    "分片=$chunkCount, 用时${elapsed}ms")
                return true

            } catch (e: Exception) {
                // A false result lets the caller fall back to a single-connection download.
                Log.w("MultiThreadHttpDS", "HLS段分片并行下载失败，回退单连接: ${urlString.take(60)}..., ${e.message}")

                // 失败：取消所有未完成任务
                futures.forEach {
                    try {
                        it.cancel(true)
                    } catch (ignored: Exception) {
                    }
                }
                return false
            } finally {
                // 删除临时文件（不论成功失败——成功时已 rename，失败时需清理半成品）
                tmpFile.delete()
            }
        }
    }
}
