package com.evdanex.video.utils

import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import okhttp3.Request

@UnstableApi
class MultiThreadHttpDataSource : BaseDataSource(/* isNetwork = */ true) {

    companion object {
        private const val TAG = "MultiThreadHttpDS"

        /**
         * HLS 分片专用下载方法
         *
         * 使用 raw URL String（不经 Uri 编码），同时不重写 Host 头。
         */
        private fun downloadHlsRange(urlString: String, targetFile: File, start: Long, end: Long): Boolean {
            return try {
                val request = Request.Builder()
                    .url(urlString)
                    .header("Range", "bytes=$start-$end")
                    .header("User-Agent", "EvdaNex-App/1.0 (Android; MultiThreadHttpDataSource)")
                    .header("Accept-Encoding", "identity")
                    .build()

                val response = getOkHttpClient().newCall(request).execute()
                response.use {
                    // Only a 206 is accepted, because a 200 would carry the body from offset 0 and
                    // would be written at the wrong position.
                    if (it.code == 206) {
                        val body = it.body ?: return false
                        RandomAccessFile(targetFile, "rw").use { raf ->
                            raf.seek(start)
                            val buffer = ByteArray(64 * 1024)
                            var bytesRead: Int
                            // Counts absolute file offsets, not bytes read, so a complete range
                            // ends at end + 1: start=1000 and end=1999 must finish at 2000.
                            var totalBytesRead = start
                            body.byteStream().use { stream ->
                                while (totalBytesRead <= end) {
                                    // On interruption, bytes already written stay in the file and
                                    // the range reports failure.
                                    if (Thread.currentThread().isInterrupted) return false
                                    val remaining = end - totalBytesRead + 1
                                    // Reads are capped at the bytes still owed, so extra body
                                    // bytes are never written past end. For example, 100 bytes
                                    // remaining gives toRead=100 rather than 65536.
                                    val toRead = minOf(buffer.size.toLong(), remaining).toInt()
                                    bytesRead = stream.read(buffer, 0, toRead)
                                    // An early end of stream leaves the total short, so the
                                    // completeness check returns false.
                                    if (bytesRead < 0) break
                                    raf.write(buffer, 0, bytesRead)
                                    totalBytesRead += bytesRead
                                }
                            }
                            // 验证下载完整性：已下载字节数应等于请求的范围
                            totalBytesRead == (end + 1)
                        }
                    } else {
                        Log.w(TAG, "分片请求非206: code=${it.code}, range=$start-$end")
                        false
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "分片下载异常: range=$start-$end, ${e.message}")
                false
            }
        }
    }

    private val playedSegments = ConcurrentHashMap<Int, Boolean>()

    data class SegmentCacheInfo(
        val fileName: String,
        val startPosition: Long,
        val endPosition: Long,
        val checksum: String = "",
        val isComplete: Boolean = false,
        val createTime: Long = System.currentTimeMillis(),
        var lastAccessTime: Long = System.currentTimeMillis(),
        var isPlayed: Boolean = false
    )

    data class HlsPlaylistInfo(
        val playlistUrl: String,
        val segments: List<String>
    )

    /**
     * 一轮预加载：取消标记与该轮的任务表
     */
    class HlsPrefetchRound {
        val cancelled = AtomicBoolean(false)
        val tasks = ConcurrentHashMap<String, Future<*>>()
    }

    data class SegmentStats(
        val totalSegments: Int,
        val completedSegments: Int,
        val playedSegments: Int,
        val currentSegment: Int,
        val cacheSize: Long
    )

    inner class SpeedTracker {
        private var startTime = 0L
        private val samples = ArrayDeque<Pair<Long, Long>>()
        private var totalBytes = AtomicLong(0)
        private val maxSamples = 10

        fun start() {
            startTime = System.currentTimeMillis()
            totalBytes.set(0)
            samples.clear()
        }

        fun addBytes(bytes: Int) {
            val now = System.currentTimeMillis()
            totalBytes.addAndGet(bytes.toLong())
            samples.addLast(Pair(now, bytes.toLong()))
            while (samples.size > maxSamples) {
                samples.removeFirst()
            }
            // 上报网络速度监控下载字节数
            NetworkUtils.recordDownloadedBytes(bytes.toLong())
        }

        fun getCurrentSpeedMbps(): Double {
            if (samples.size < 2) return 0.0
            val timeSpan = (samples.last().first - samples.first().first) / 1000.0
            // The first sample only marks the start of the window. Samples at 0, 500 and 1000 ms
            // of 1 MiB each give 2 MiB over 1 s, or 2.0.
            val totalBytes = samples.drop(1).sumOf { it.second }
            return if (timeSpan > 0) (totalBytes / 1024.0 / 1024.0) / timeSpan else 0.0
        }

        fun getAverageSpeedMbps(): Double {
            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
            return if (elapsed > 0) (totalBytes.get() / 1024.0 / 1024.0) / elapsed else 0.0
        }

        /**
         * Both thresholds are in MiB per second. Speeds from 2 to 10 trigger neither.
         */
        fun shouldIncreaseSegmentSize(): Boolean = getCurrentSpeedMbps() > 10.0
        fun shouldDecreaseSegmentSize(): Boolean = getCurrentSpeedMbps() < 2.0
    }
}
