package com.evdanex.video.utils

import android.util.Log
import androidx.media3.datasource.BaseDataSource
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request

// This file holds one part of a larger class. It covers segment reads from the disk cache,
// immediate segment loading, and segment download with retries. Members used here but declared elsewhere:
//   private fun performSmartCleanup()
//   private fun getUserAgent(): String
//   private fun saveCacheMeta()
//   private fun updateVideoCacheManager()
//   class CacheStats
//   class Companion
//   class SegmentCacheInfo
class MultiThreadHttpDataSource : BaseDataSource(true) {

    private var fileLength: Long = 0
    private var url: URL? = null
    
    // 磁盘缓存目录
    private var cacheDir: File? = null
    
    // 段索引 -> 段缓存信息
    private val segmentCacheInfo = ConcurrentHashMap<Int, SegmentCacheInfo>()
    
    // LRU访问时间追踪
    private val cacheAccessOrder = ConcurrentHashMap<Int, Long>() // segmentIndex -> accessTimestamp
    
    // 预加载任务
    private val prefetchFutures = ConcurrentHashMap<Int, java.util.concurrent.Future<*>>() // segmentIndex -> Future
    
    private var currentSegmentSize: Int = 4 * 1024 * 1024
    
    private var cacheKey: String = ""
    private var masterCacheKey: String = ""
    
    // 缓存统计数据
    private val cacheStats = CacheStats()
    private var statsCallback: CacheStatsCallback? = null
    
    interface CacheStatsCallback {
        fun onCacheStatsUpdated(stats: CacheStats)
        fun onDownloadSpeedUpdated(speedMbps: Double)
        fun onCacheEvent(event: String, message: String)
    }

    /**
     * Returns the bytes copied from the disk cache, or 0 on any miss or failure. It can also
     * return -1 when segmentOffset is at or past the end of the cache file. It never reads more
     * than one segment file, so a short return is possible.
     */
    private fun readFromSegment(segmentIndex: Int, segmentOffset: Int, buffer: ByteArray, bufferOffset: Int, length: Int): Int {
        val readStartTime = System.nanoTime()
        
        // 等待预加载完成而不是放弃
        val existingFuture = prefetchFutures[segmentIndex]
        // A running prefetch of this segment is waited on for at most 5 s. A timeout or failure is
        // only logged, and the index check below decides what happens next.
        if (existingFuture != null) {
            try {
                if (!existingFuture.isDone) {
                    Log.d("MultiThreadHttpDS", "readFromSegment: 等待预加载任务完成，段 $segmentIndex")
                    // 使用超时，避免无限等待
                    existingFuture.get(5000, java.util.concurrent.TimeUnit.MILLISECONDS)
                    Log.d("MultiThreadHttpDS", "readFromSegment: 预加载任务完成，段 $segmentIndex")
                }
            } catch (e: Exception) {
                Log.w("MultiThreadHttpDS", "readFromSegment: 等待预加载任务失败，段 $segmentIndex: ${e.message}")
                // 继续使用
            }
        }
        
        // 检查段缓存信息
        var cacheInfo = segmentCacheInfo[segmentIndex]
        if (cacheInfo == null) {
            Log.d("MultiThreadHttpDS", "readFromSegment: 缓存未命中 - 段 $segmentIndex 不在内存索引中，当前索引大小=${segmentCacheInfo.size}")
            
            // 立即加载机制
            Log.d("MultiThreadHttpDS", "readFromSegment: 尝试立即加载段 $segmentIndex")
            if (loadSegmentImmediate(segmentIndex)) {
                // 重新获取缓存信息并继续读取
                cacheInfo = segmentCacheInfo[segmentIndex]
                // loadSegmentImmediate can return true yet leave no entry if another thread
                // removed it in the meantime.
                if (cacheInfo == null) {
                    Log.w("MultiThreadHttpDS", "readFromSegment: 段 $segmentIndex 加载后仍不在索引中")
                    return 0
                }
                // 继续执行下面的读取逻辑
            } else {
                Log.d("MultiThreadHttpDS", "readFromSegment: 段 $segmentIndex 立即加载失败，将使用直接读取")
                return 0
            }
        }

        // 检查缓存是否完整
        if (!cacheInfo.isComplete) {
            Log.d("MultiThreadHttpDS", "readFromSegment: 缓存未命中 - 段 $segmentIndex 未完成，isComplete=false")
            
            // 对于未完成的段，尝试重新加载
            if (loadSegmentImmediate(segmentIndex)) {
                // 重新获取缓存信息
                cacheInfo = segmentCacheInfo[segmentIndex]
                if (cacheInfo == null || !cacheInfo.isComplete) {
                    Log.w("MultiThreadHttpDS", "readFromSegment: 段 $segmentIndex 加载后仍不完整")
                    return 0
                }
            } else {
                Log.d("MultiThreadHttpDS", "readFromSegment: 段 $segmentIndex 重新加载失败")
                return 0
            }
        }

        val cacheFile = File(cacheDir, cacheInfo.fileName)
        
        if (!cacheFile.exists()) {
            Log.w("MultiThreadHttpDS", "readFromSegment: 缓存文件不存在 ${cacheInfo.fileName}，段 $segmentIndex")
            // 清理索引
            segmentCacheInfo.remove(segmentIndex)
            cacheAccessOrder.remove(segmentIndex)
            return 0
        }

        // 验证文件完整性
        val expectedSize = cacheInfo.endPosition - cacheInfo.startPosition
        val actualSize = cacheFile.length()
        
        // An empty file is never served. It is deleted with its index and LRU entries, so the next
        // load downloads it again.
        if (actualSize <= 0) {
            Log.w("MultiThreadHttpDS", "readFromSegment: 缓存文件大小为0，段 $segmentIndex, 删除并重新下载")
            cacheFile.delete()
            segmentCacheInfo.remove(segmentIndex)
            cacheAccessOrder.remove(segmentIndex)
            return 0
        }
        
        // 文件大小差异只记录，不影响数据使用
        if (actualSize != expectedSize) {
            // A size mismatch is accepted, and endPosition is rewritten to match the file. For
            // example, start 12,582,912 with a 1,000,000-byte file gives endPosition 13,582,912.
            Log.d("MultiThreadHttpDS", "readFromSegment: 缓存文件大小有差异，段 $segmentIndex, 记录=${expectedSize}, 实际=${actualSize}，接受并使用")
            
            // 不删除文件，更新 SegmentCacheInfo 的 endPosition 以反映实际文件大小
            segmentCacheInfo[segmentIndex] = cacheInfo.copy(
                endPosition = cacheInfo.startPosition + actualSize
            )
        }

        try {
            RandomAccessFile(cacheFile, "r").use { randomAccessFile ->
                randomAccessFile.seek(segmentOffset.toLong())
                // A single read with no loop, so fewer than length bytes may come back.
                val bytesRead = randomAccessFile.read(buffer, bufferOffset, length)
                
                if (bytesRead > 0) {
                    val readTime = (System.nanoTime() - readStartTime) / 1_000_000
                    
                    // 更新LRU访问时间
                    cacheAccessOrder[segmentIndex] = System.nanoTime()
                    
                    // 更新缓存信息时间戳
                    segmentCacheInfo[segmentIndex] = cacheInfo.copy(lastAccessed = System.currentTimeMillis())
                    
                    // 记录成功的缓存命中
                    cacheStats.recordCacheHit(bytesRead)
                    // The callback runs synchronously on the reading thread for every successful
                    // read.
                    statsCallback?.onCacheStatsUpdated(cacheStats)
                    
                    if (bytesRead > 10240) { // 只在读取较大数据时记录
                        Log.d("MultiThreadHttpDS", "readFromSegment: 缓存命中 - 段 $segmentIndex, offset=$segmentOffset, 读取 $bytesRead bytes, 耗时 ${readTime}ms, 文件=${cacheInfo.fileName}")
                    }
                } else {
                    Log.w("MultiThreadHttpDS", "readFromSegment: 从缓存文件读取返回0字节，段 $segmentIndex, offset=$segmentOffset")
                }
                
                return bytesRead
            }
        } catch (e: Exception) {
            Log.w("MultiThreadHttpDS", "readFromSegment: 从磁盘读取段 $segmentIndex 失败: ${e.message}")
            // Disk read failures are counted in downloadErrors too.
            cacheStats.downloadErrors++
            statsCallback?.onCacheEvent("ERROR", "读取段 $segmentIndex 失败: ${e.message}")
            return 0
        }
    }

    // 立即加载机制 - 解决段缓存索引丢失问题
    private fun loadSegmentImmediate(segmentIndex: Int): Boolean {
        // 首先检查是否已经在内存索引中
        if (segmentCacheInfo.containsKey(segmentIndex)) {
            val info = segmentCacheInfo[segmentIndex]
            // An entry that is present but not complete is left in the index, and the segment is
            // reloaded below.
            if (info != null && info.isComplete) {
                val cacheFile = File(cacheDir, info.fileName)
                val actualSize = cacheFile.length()
                val expectedSize = info.endPosition - info.startPosition
                
                if (cacheFile.exists() && actualSize > 0) {
                    // 文件大小有差异也接受
                    if (actualSize != expectedSize) {
                        Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 段 $segmentIndex 文件大小有差异，接受缓存: 记录=${expectedSize}, 实际=${actualSize}")
                        // 更新 SegmentCacheInfo
                        segmentCacheInfo[segmentIndex] = info.copy(
                            endPosition = info.startPosition + actualSize
                        )
                    } else {
                        Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 段 $segmentIndex 已在内存索引中且文件存在，直接返回")
                    }
                    return true
                } else {
                    // 清理无效缓存
                    Log.w("MultiThreadHttpDS", "loadSegmentImmediate: 段 $segmentIndex 在索引中但文件不存在或为空，重新下载")
                    segmentCacheInfo.remove(segmentIndex)
                }
            }
        }

        try {
            // 计算段的边界
            val segmentSize = currentSegmentSize.toLong()
            // Segment 3 at 4 MiB covers bytes 12,582,912 to min(16,777,216, fileLength). With
            // fileLength 14,000,000 that is 1,417,088 bytes. While fileLength is 0, every segment
            // is rejected.
            val startByte = segmentIndex * segmentSize
            val endByte = minOf(startByte + segmentSize, fileLength)
            val segmentDataSize = (endByte - startByte).toInt()
            
            if (segmentDataSize <= 0) {
                Log.w("MultiThreadHttpDS", "loadSegmentImmediate: 段 $segmentIndex 长度无效 ($segmentDataSize)")
                return false
            }

            // 检查磁盘空间
            if (!com.evdanex.video.utils.NetworkUtils.hasEnoughDiskSpace(cacheDir)) {
                Log.w("MultiThreadHttpDS", "磁盘空间不足，停止加载段 $segmentIndex")
                performSmartCleanup()
                return false
            }

            // 生成段缓存文件名 - 包含缓存大小以确保不同缓存大小的段不会冲突
            val storageKey = if (masterCacheKey.isEmpty()) cacheKey else masterCacheKey
            // The name holds the segment size, so files written with another currentSegmentSize
            // are never picked up. masterCacheKey wins when it is not empty. Only its first 8
            // characters are used.
            val cacheFileName = "segment_${segmentIndex}_${currentSegmentSize}_${storageKey.take(8)}.cache"
            val cacheFile = File(cacheDir, cacheFileName)

            // 检查文件是否已存在
            Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 检查缓存文件: ${cacheFile.absolutePath}, 是否存在=${cacheFile.exists()}")
            var existingBytes: Long = 0
            // Any non-empty file is taken as complete, even when it is shorter than
            // segmentDataSize. The download below runs only when the file is missing or empty.
            if (cacheFile.exists()) {
                existingBytes = cacheFile.length()
                Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 段 $segmentIndex 存在部分缓存: $existingBytes / $segmentDataSize bytes")
                
                // 接受任何大小的非空文件
                if (existingBytes > 0) {
                    // 重建缓存信息
                    segmentCacheInfo[segmentIndex] = SegmentCacheInfo(
                        fileName = cacheFileName,
                        startPosition = startByte,
                        endPosition = startByte + existingBytes,
                        isComplete = true, // 标记为完成
                        lastModified = cacheFile.lastModified(),
                        lastAccessed = System.currentTimeMillis()
                    )
                    
                    // 同步更新LRU和VideoCacheManager
                    cacheAccessOrder[segmentIndex] = System.nanoTime()
                    saveCacheMeta()
                    updateVideoCacheManager()
                    
                    if (existingBytes == segmentDataSize.toLong()) {
                        Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 段 $segmentIndex 已完整缓存，从磁盘恢复")
                    } else {
                        Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 段 $segmentIndex 缓存存在但大小有差异，接受并使用: $existingBytes vs $segmentDataSize")
                    }
                    return true
                }
            }

            Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 开始下载段 $segmentIndex, 范围: $startByte - $endByte")

            // 使用现有的下载机制
            return downloadSegmentWithRetry(segmentIndex, startByte, endByte, cacheFile, existingBytes)
        } catch (e: Exception) {
            Log.w("MultiThreadHttpDS", "loadSegmentImmediate: 加载段 $segmentIndex 失败: ${e.message}")
            return false
        }
    }

    /**
     * Up to 3 attempts for thrown errors, with 1 s then 2 s pauses and none after the last. A body
     * that ends early returns false at once and is not retried, leaving the partial file on disk.
     */
    private fun downloadSegmentWithRetry(
        segmentIndex: Int,
        startByte: Long,
        endByte: Long,
        cacheFile: File,
        existingBytes: Long
    ): Boolean {
        var attempt = 0
        
        while (attempt < 3) {
            try {
                // The Range end is inclusive. For example, start 12,582,912 and end 16,777,216
                // with nothing cached gives "bytes=12582912-16777215".
                val actualStartByte = startByte + existingBytes
                // bytesWritten starts at existingBytes, so both count from the segment start.
                val segmentLength = endByte - startByte // 段的总长度，不是剩余长度
                
                // 发送 Range 请求
                val request = Request.Builder()
                    .url(url!!)
                    .header("Range", "bytes=${actualStartByte}-${endByte - 1}")
                    .header("User-Agent", getUserAgent())
                    .header("Accept-Encoding", "identity")
                    .build()

                // Append mode is used only when existingBytes > 0. Otherwise each attempt
                // truncates the file, so a retry never stacks onto a failed partial write.
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful && response.code != 206) {
                        throw Exception("HTTP ${response.code}")
                    }

                    val responseBody = response.body ?: throw Exception("空响应体")
                    
                    // 使用追加模式写入文件（如果有部分缓存）
                    FileOutputStream(cacheFile, existingBytes > 0).use { fos ->
                        val buffer = ByteArray(1024 * 1024)
                        var bytesWritten = existingBytes
                        val targetBytes = segmentLength

                        responseBody.byteStream().use { inputStream ->
                            while (bytesWritten < targetBytes) {
                                // Each read is capped at the bytes still missing, so the file
                                // never grows past the segment length. The toInt is bounded by the
                                // 1 MiB buffer.
                                val bytesRead = inputStream.read(buffer, 0, minOf(buffer.size, (targetBytes - bytesWritten).toInt()))
                                if (bytesRead < 0) break

                                fos.write(buffer, 0, bytesRead)
                                bytesWritten += bytesRead
                            }
                        }

                        // Only an exact byte count creates a complete index entry covering
                        // startByte to endByte.
                        if (bytesWritten == targetBytes) {
                            // 创建完整的缓存信息
                            segmentCacheInfo[segmentIndex] = SegmentCacheInfo(
                                fileName = cacheFile.name,
                                startPosition = startByte,
                                endPosition = endByte,
                                isComplete = true,
                                lastModified = cacheFile.lastModified(),
                                lastAccessed = System.currentTimeMillis()
                            )

                            cacheAccessOrder[segmentIndex] = System.nanoTime()
                            // Cleanup runs after the new entry is indexed, so the metadata saved
                            // next reflects whatever cleanup removed.
                            performSmartCleanup()
                            saveCacheMeta()
                            updateVideoCacheManager()

                            Log.d("MultiThreadHttpDS", "段 $segmentIndex 已缓存: ${cacheFile.absolutePath}")
                            return true
                        } else {
                            Log.w("MultiThreadHttpDS", "段 $segmentIndex 下载不完整: $bytesWritten / $targetBytes")
                            return false
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions from a bad HTTP status, a null body, a null url or I/O all count as
                // one attempt each.
                attempt++
                Log.w("MultiThreadHttpDS", "下载段 $segmentIndex 失败 (尝试 $attempt/3): ${e.message}")
                if (attempt < 3) {
                    Thread.sleep(1000L * attempt)
                }
            }
        }
        return false
    }
}
