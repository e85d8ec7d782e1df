package com.evdanex.video.utils

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import okhttp3.Request

@UnstableApi
class MultiThreadHttpDataSource : BaseDataSource(true) {

    interface CacheStatsCallback {
        fun onCacheStatsUpdated(stats: CacheStats)
        fun onDownloadSpeedUpdated(speedMbps: Double)
        fun onCacheEvent(event: String, message: String)
    }

    private val segmentCacheInfo = ConcurrentHashMap<Int, SegmentCacheInfo>()
    private val cacheAccessOrder = ConcurrentHashMap<Int, Long>()
    private val playedSegments = ConcurrentHashMap<Int, Boolean>()
    private val cacheLock = Any()
    private val prefetchFutures = ConcurrentHashMap<Int, Future<*>>()

    private var url: URL? = null
    private var bytesRemaining: Long = 0
    private var currentPosition = 0L
    private var opened = false
    private var inputStream: InputStream? = null
    private var lastReadPosition = 0L
    private var lastReadTime = 0L
    private var statsCallback: CacheStatsCallback? = null
    private var currentSegmentIndex = 0
    private var useMultiThread = true
    private var currentSegmentSize: Int = 4 * 1024 * 1024
    private val speedTracker = SpeedTracker()
    private var preloadStrategy: NetworkUtils.PreloadStrategy? = null
    private var playbackSpeed = 1.0
    private val playlistBuffer = ByteArrayOutputStream()
    private val cacheStats = CacheStats()
    private var cacheDir: File? = null
    private var hlsCacheFile: File? = null
    private var hlsCacheInputStream: InputStream? = null
    private var hlsCacheOutputStream: FileOutputStream? = null
    private var isHLSSegment = false
    private var isPreloadPaused = false
    private var lastCleanupTime = 0L
    private val cleanupIntervalMs: Long
    private val maxSegmentsPerCleanup: Int

    private fun updatePreloadStrategy() {
        val newStrategy = NetworkUtils.getPreloadStrategy()
        val oldStrategy = preloadStrategy
        preloadStrategy = newStrategy
        
        android.util.Log.d("MultiThreadHttpDS", "预加载策略更新: ${oldStrategy?.maxPrefetchSegments} -> ${newStrategy.maxPrefetchSegments}, networkType=${NetworkUtils.networkTypeFlow.value}")
        
        // 如果预加载段数减少，取消多余的预加载任务
        if (newStrategy.maxPrefetchSegments < (oldStrategy?.maxPrefetchSegments ?: 0)) {
            cancelExcessPrefetchTasks(newStrategy.maxPrefetchSegments)
        }
        
        // 🔥 网络切换后立即触发预加载
        if (newStrategy.maxPrefetchSegments > 0 && !isPreloadPaused) {
            // Prefetch is triggered whether or not the strategy actually changed.
            val nextSegment = currentSegmentIndex + 1
            android.util.Log.d("MultiThreadHttpDS", "网络切换后触发预加载: 从段 $nextSegment 开始")
            prefetchWithStrategy(nextSegment)
        }
    }
    
    /**
     * 取消超出限制的预加载任务
     */
    private fun cancelExcessPrefetchTasks(maxSegments: Int) {
        val maxSegmentIndex = currentSegmentIndex + maxSegments
        // Removing through entries also removes from the map. cancel(true) interrupts a task that
        // is already running. With current 10 and a max of 3, tasks up to 13 are kept.
        prefetchFutures.entries.removeAll { (key, future) ->
            if (key > maxSegmentIndex) {
                future.cancel(true)
                android.util.Log.d("MultiThreadHttpDS", "取消超出限制的预加载任务: segment $key")
                true
            } else {
                false
            }
        }
    }

    private var isPlaylistCapture = false

    private fun getContentLength(urlString: String): Long {
        try {
            val request = Request.Builder()
                .url(urlString)
                .head()
                .header("User-Agent", getUserAgent())
                .header("Accept-Encoding", "identity")
                .build()
            
            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing or non-numeric header yields LENGTH_UNSET. The use block closes
                    // the response on every path.
                    return response.header("Content-Length")?.toLongOrNull() ?: C.LENGTH_UNSET.toLong()
                }
            }
        } catch (e: Exception) {
            Log.w("MultiThreadHttpDS", "获取内容长度失败: ${e.message}")
        }
        return C.LENGTH_UNSET.toLong()
    }

    private fun openHttpConnection(position: Long): InputStream? {
        try {
            val url = url ?: return null
            val request = Request.Builder()
                .url(url)
                .header("Range", "bytes=$position-")
                .header("Accept-Encoding", "identity")
                .header("User-Agent", getUserAgent())
                .build()
                
            // On success the response stays open, and whoever closes the returned stream releases
            // the connection.
            val response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful) {
                return response.body?.byteStream()
            } else {
                response.close()
                return null
            }
        } catch (e: Exception) {
            Log.e("MultiThreadHttpDS", "打开HTTP连接失败: ${e.message}")
            return null
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Zero means the range is exhausted. A negative value means the length is unknown and
        // reading continues.
        if (!opened || bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        
        // 剩余长度未知（负值）时不限制读取长度
        val actualLength = if (bytesRemaining > 0 && bytesRemaining < length) {
            bytesRemaining.toInt()
        } else {
            length
        }
        
        // 🔥 HLS切片缓存逻辑
        if (isHLSSegment) {
            return readHLSSegment(buffer, offset, actualLength)
        }
        
        // 🔥 边播边缓存策略：分段读取，同时缓存到磁盘
        return if (useMultiThread) {
            readWithDiskCache(buffer, offset, actualLength)
        } else {
            readSingleThread(buffer, offset, actualLength)
        }
    }

    /**
     * 读取HLS切片（独立文件缓存）
     */
    private fun readHLSSegment(buffer: ByteArray, offset: Int, length: Int): Int {
        // 如果从缓存文件读取
        if (hlsCacheInputStream != null) {
            try {
                val bytesRead = hlsCacheInputStream!!.read(buffer, offset, length)
                if (bytesRead > 0) {
                    // 更新位置
                    currentPosition += bytesRead
                    bytesRemaining -= bytesRead
                    // Counted once per read call, not once per segment.
                    cacheStats.cacheHits++
                    cacheStats.bytesReadFromCache += bytesRead
                }
                return bytesRead
            } catch (e: Exception) {
                Log.e("MultiThreadHttpDS", "读取HLS缓存失败: ${e.message}")
                return C.RESULT_END_OF_INPUT
            }
        }
        
        // 从网络读取并写入缓存文件
        if (inputStream != null) {
            try {
                val bytesRead = inputStream!!.read(buffer, offset, length)
                if (bytesRead > 0) {
                    currentPosition += bytesRead
                    bytesRemaining -= bytesRead
                    cacheStats.cacheMisses++
                    cacheStats.bytesDownloaded += bytesRead
                    
                    // 写入缓存
                    try {
                        // A failed cache write is only logged, so playback continues from the
                        // network.
                        hlsCacheOutputStream?.write(buffer, offset, bytesRead)
                    } catch (e: Exception) {
                        Log.w("MultiThreadHttpDS", "写入HLS缓存失败: ${e.message}")
                    }
                } else if (bytesRead == -1) {
                    // 下载完成
                    try {
                        // The cache file is closed only after the network stream reaches its end.
                        // An interrupted read leaves it open and partial.
                        hlsCacheOutputStream?.close()
                        hlsCacheOutputStream = null
                        Log.d("MultiThreadHttpDS", "HLS切片下载完成并缓存: ${hlsCacheFile?.absolutePath}, 大小=${hlsCacheFile?.length()}")
                    } catch (e: Exception) {
                        Log.w("MultiThreadHttpDS", "关闭HLS缓存输出流失败: ${e.message}")
                    }
                }
                return bytesRead
            } catch (e: Exception) {
                // Falls through to end of input after the error.
                Log.e("MultiThreadHttpDS", "读取HLS网络流失败: ${e.message}")
            }
        }
        
        return C.RESULT_END_OF_INPUT
    }

    /**
     * 边播边缓存核心逻辑：分段读取，磁盘缓存
     */
    private fun readWithDiskCache(buffer: ByteArray, offset: Int, length: Int): Int {
        val startTime = System.nanoTime()
        var totalBytesRead = 0
        var remainingToRead = length
        var bufferOffset = offset
        
        while (remainingToRead > 0 && bytesRemaining > 0) {
            // 计算当前读取位置对应的段
            val segmentIndex = (currentPosition / currentSegmentSize).toInt()
            val segmentOffset = (currentPosition % currentSegmentSize).toInt()
            
            // 计算在当前段中可读取的字节数
            val segmentRemaining = currentSegmentSize - segmentOffset
            val bytesToReadFromSegment = minOf(remainingToRead, segmentRemaining)
            
            // 实时更新当前播放段索引
            currentSegmentIndex = segmentIndex
            
            // 尝试从缓存读取
            val bytesRead = readFromSegment(segmentIndex, segmentOffset, buffer, bufferOffset, bytesToReadFromSegment)
            
            if (bytesRead > 0) {
                // 🔥 播放清单抓取：将读取到的数据同时写入playlistBuffer
                if (isPlaylistCapture) {
                    playlistBuffer.write(buffer, bufferOffset, bytesRead)
                }
                
                totalBytesRead += bytesRead
                bufferOffset += bytesRead
                remainingToRead -= bytesRead
                currentPosition += bytesRead.toLong()
                bytesRemaining -= bytesRead
                
                // 记录下载速度
                speedTracker.addBytes(bytesRead)
                
                // 标记当前段为已播放（用于智能清理）
                markSegmentAsPlayed(segmentIndex)
                
                // 🔥 触发智能预加载 - 检查是否已达到当前段的结尾
                if (segmentOffset + bytesRead >= currentSegmentSize) {
                    // 只有在允许预加载时才触发
                    if (preloadStrategy?.maxPrefetchSegments ?: 0 > 0 && !isPreloadPaused) {
                        val nextSegment = segmentIndex + 1
                        android.util.Log.d("MultiThreadHttpDS", "触发智能预加载: 当前段=$segmentIndex, 下一段=$nextSegment")
                        prefetchWithStrategy(nextSegment)
                    }
                }
                
                // 根据下载速度调整段大小
                adjustSegmentSizeIfNeeded()
                
                // 智能LRU清理
                performSmartCleanup()
                
            } else {
                // 无法从缓存读取，直接从网络读取并保存到缓存
                Log.d("MultiThreadHttpDS", "缓存读取返回0，尝试直接读取并保存到缓存")
                val directBytesRead = readDirect(buffer, bufferOffset, remainingToRead)
                if (directBytesRead <= 0) {
                    // Bytes already copied in this call are returned instead of end of input, so
                    // the caller does not lose them.
                    return if (totalBytesRead > 0) totalBytesRead else C.RESULT_END_OF_INPUT
                }
                totalBytesRead += directBytesRead
                currentPosition += directBytesRead.toLong()
                bytesRemaining -= directBytesRead
                // Only one direct read is made per call. The caller comes back for the rest.
                break
            }
        }
        
        // 计算最终速度
        val endTime = System.nanoTime()
        val elapsedTime = (endTime - startTime) / 1_000_000
        // Calls finishing in under 1 ms record no speed or stats.
        if (elapsedTime > 0 && totalBytesRead > 0) {
            // MiB per second. For example, 2 MiB read in 500 ms gives 4.0.
            val speed = (totalBytesRead.toDouble() / 1024.0 / 1024.0) / (elapsedTime.toDouble() / 1000.0)
            cacheStats.totalReadTime += elapsedTime
            cacheStats.readCount++
            statsCallback?.onDownloadSpeedUpdated(speed)
            
            // 计算播放速度（追平指标）
            val currentTime = System.currentTimeMillis()
            if (lastReadTime > 0) {
                val timeDiff = currentTime - lastReadTime
                val bytesDiff = currentPosition - lastReadPosition
                
                if (timeDiff > 0 && bytesDiff > 0) {
                    // Measured in thousands of bytes per second, not as a multiple. For example,
                    // 3,000,000 bytes over 2000 ms gives 1500, and it is then blended 70/30 with
                    // the previous value.
                    val currentPlaybackSpeed = (bytesDiff.toDouble() / 1000.0) / (timeDiff.toDouble() / 1000.0)
                    // 平滑指数平均
                    playbackSpeed = playbackSpeed * 0.7 + currentPlaybackSpeed * 0.3
                }
            }
            lastReadTime = currentTime
            lastReadPosition = currentPosition
            
            // Logs only reads over 256 KiB to keep log volume down.
            if (totalBytesRead > 256 * 1024) {
                val speedStr = String.format("%.1f", speed)
                val sizeStr = (currentSegmentSize / 1024 / 1024).toString()
                val playbackSpeedStr = String.format("%.1f", playbackSpeed)
                val hitRateStr = String.format("%.1f", cacheStats.hitRate * 100)
                
                Log.d("MultiThreadHttpDS", "速度: $speedStr MB/s, 当前段大小: ${sizeStr}MB, 播放速度: ${playbackSpeedStr}x, 缓存命中率: ${hitRateStr}%")
            }
        }
        
        return if (totalBytesRead > 0) totalBytesRead else C.RESULT_END_OF_INPUT
    }

    private fun markSegmentAsPlayed(segmentIndex: Int) {
        // Recorded even for uncached segments, so priority scoring sees them once they are cached.
        playedSegments[segmentIndex] = true
        val info = segmentCacheInfo[segmentIndex]
        if (info != null) {
            // The entry is replaced with a copy rather than mutated.
            segmentCacheInfo[segmentIndex] = info.copy(isPlayed = true)
        }
    }

    private fun performSmartCleanup() {
        val now = System.currentTimeMillis()
        if (now - lastCleanupTime < cleanupIntervalMs) return
        
        val maxSegments = preloadStrategy?.maxCacheSegments ?: 6
        // These early returns also skip the disk-space check below, so the preload pause is only
        // re-evaluated when a cleanup pass actually runs.
        if (segmentCacheInfo.size <= maxSegments) return

        synchronized(cacheLock) {
            // Both gates are checked again under the lock because another thread may have finished
            // a pass between the unlocked check and taking the lock. The unlocked check spares
            // most reads the lock.
            if (now - lastCleanupTime < cleanupIntervalMs) return
            if (segmentCacheInfo.size <= maxSegments) return
            
            // The timestamp is set before removal starts, so concurrent callers that reach the
            // lock afterwards return at the interval check.
            lastCleanupTime = now
            val currentSegment = currentSegmentIndex
            
            val sortedSegments = segmentCacheInfo.keys
                .map { segmentIndex -> 
                    segmentIndex to calculateSegmentPriority(segmentIndex, currentSegment)
                }
                .sortedBy { it.second }
            // Removes two more than the excess so the next few reads do not trigger cleanup again.
            // For example, 9 cached with a limit of 6 gives min(maxSegmentsPerCleanup, 5).
            val maxToRemove = minOf(maxSegmentsPerCleanup, segmentCacheInfo.size - maxSegments + 2)
            
            // 按优先级从低到高清理，跳过当前段及其后3段
            var removedCount = 0
            for ((segmentIndex, _) in sortedSegments) {
                if (removedCount >= maxToRemove) {
                    break
                }
                // The current segment and the next three are never evicted, even when the removal
                // quota is not yet met. Segments behind the current one can still go.
                if (currentSegment <= segmentIndex && segmentIndex <= currentSegment + 3) {
                    continue
                }
                removeSegmentFromCache(segmentIndex)
                removedCount++
            }
            
            if (removedCount > 0) {
                saveCacheMeta()
                updateVideoCacheManager()
                Log.d("MultiThreadHttpDS", "智能LRU清理: 移除了 $removedCount 个段，当前段=$currentSegment")
            }
        }
        
        // 检查磁盘空间，如果不足则暂停预加载并更新全局状态
        if (!NetworkUtils.hasEnoughDiskSpace(cacheDir)) {
            Log.w("MultiThreadHttpDS", "磁盘空间不足，暂停预加载")
            isPreloadPaused = true
        } else {
            isPreloadPaused = false
        }
        // Copied on every completed pass, so it follows both pausing and resuming.
        hlsPreloadPaused = isPreloadPaused
    }

    private fun calculateSegmentPriority(segmentIndex: Int, currentSegment: Int): Int {
        var priority = 0
        
        // 距离当前段越远优先级越低
        priority -= kotlin.math.abs(segmentIndex - currentSegment) * 10
        
        // 已播放的段优先级降低（优先清理已播放的段）
        if (playedSegments[segmentIndex] == true) {
            // With current segment 10, a played segment 5 scores -50 - 50 = -100, segment 11
            // scores 990, and segment 10 scores 2000.
            priority -= 50
        }
        
        // 预加载范围内的段有更高的优先级
        if (segmentIndex in currentSegment + 1..currentSegment + 3) {
            priority += 1000
        }
        
        // 当前播放的段有最高优先级
        if (segmentIndex == currentSegment) {
            priority += 2000
        }
        
        // 考虑访问时间（越久未访问优先级越低）
        val lastAccessTime = cacheAccessOrder[segmentIndex] ?: 0L
        // Nanoseconds are cut down to whole seconds, so a segment last touched 3.5 s ago loses 3
        // points and anything under a second loses none.
        val accessPenalty = ((System.nanoTime() - lastAccessTime) / 1_000_000 / 1000).toInt()
        priority -= accessPenalty
        
        return priority
    }

    private fun adjustSegmentSizeIfNeeded() {
        // 根据网络速度调整段大小（2MB ~ 8MB）
        if (speedTracker.shouldIncreaseSegmentSize() && currentSegmentSize < 8 * 1024 * 1024) {
            // The size moves in one doubling or halving step within 2–8 MiB. From the initial 4
            // MiB, one step reaches either bound.
            currentSegmentSize = minOf(currentSegmentSize * 2, 8 * 1024 * 1024)
            Log.d("MultiThreadHttpDS", "网络速度良好，增加段大小至 ${currentSegmentSize / 1024 / 1024}MB")
        } else if (speedTracker.shouldDecreaseSegmentSize() && currentSegmentSize > 2 * 1024 * 1024) {
            currentSegmentSize = maxOf(currentSegmentSize / 2, 2 * 1024 * 1024)
            Log.d("MultiThreadHttpDS", "网络速度较慢，减小段大小至 ${currentSegmentSize / 1024 / 1024}MB")
        }
    }

}
