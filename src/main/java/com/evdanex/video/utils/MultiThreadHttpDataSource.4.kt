package com.evdanex.video.utils

import android.net.Uri
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request

private const val TAG = "MultiThreadHttpDS"

/**
 * Passing true to BaseDataSource marks this source as a network source for Media3 transfer
 * listeners.
 */
@UnstableApi
class MultiThreadHttpDataSource : BaseDataSource(true) {
    
    private var url: URL? = null
    private var uri: Uri? = null  // 保存原始URI用于返回
    private var bytesRemaining: Long = 0
    private val segmentCacheInfo = ConcurrentHashMap<Int, SegmentCacheInfo>()
    private var cacheDir: File? = null
    private var cacheKey: String = ""  // 当前缓存key
    private var masterCacheKey: String = ""  // 主缓存key（非空时优先用于文件名前缀）
    private var currentPosition = 0L
    private var fileLength = 0L
    private var inputStream: InputStream? = null
    
    // 追踪已播放的分段
    private val playedSegments = ConcurrentHashMap<Int, Boolean>()  // segmentIndex -> isPlayed
    
    // 缓存访问顺序（LRU）
    private val cacheAccessOrder = ConcurrentHashMap<Int, Long>() // segmentIndex -> accessTime
    
    // 当前分段大小
    private var currentSegmentSize = 4 * 1024 * 1024 // 默认 4MB
    
    // 预加载跟踪
    private val prefetchFutures = ConcurrentHashMap<Int, java.util.concurrent.Future<*>>()
    
    // 预加载策略
    private var preloadStrategy: NetworkUtils.PreloadStrategy? = null
    private var isPreloadPaused = false  // 预加载暂停标志（空间不足时）
    
    // 播放速度（用于智能预加载）
    private var playbackSpeed: Double = 1.0
    
    // 播放列表捕获：读取时同时把数据写入 playlistBuffer
    private var isPlaylistCapture = false
    private val playlistBuffer = ByteArrayOutputStream()
    
    /**
     * 使用策略进行预加载
     */
    private fun prefetchWithStrategy(startIndex: Int) {
        // Without a strategy nothing is prefetched, so reads then rely only on the direct and
        // single-thread paths.
        val strategy = preloadStrategy ?: run {
            Log.w(TAG, "prefetchWithStrategy: preloadStrategy is null, skipping preload")
            return
        }
        
        Log.d(TAG, "prefetchWithStrategy: startIndex=$startIndex, maxPrefetch=${strategy.maxPrefetchSegments}, enableBackground=${strategy.enableBackgroundPreload}, aggressive=${strategy.aggressiveMode}")
        
        // 检查是否允许后台预加载
        if (!strategy.enableBackgroundPreload && !isCurrentSegmentNear(startIndex)) {
            Log.d(TAG, "后台预加载被禁用且不在当前段附近，跳过预加载")
            return
        }
        
        // 动态调整预加载数量（智能预加载核心）
        var prefetchCount = if (playbackSpeed > 1.5) {
            // 高倍速：提前预加载更多段
            val boostedCount = (strategy.maxPrefetchSegments * 1.5).toInt()
            boostedCount
        } else {
            // 正常速度：使用基础预加载数
            strategy.maxPrefetchSegments
        }
        
        // 非激进模式：不超过基础预加载数
        if (!strategy.aggressiveMode) {
            prefetchCount = minOf(prefetchCount, strategy.maxPrefetchSegments)
        }
        
        Log.d(TAG, "实际预加载段数: $prefetchCount (播放速度=${"%.1f".format(playbackSpeed)}x)")
        
        // 实际执行预加载
        var submittedCount = 0
        for (i in 0 until prefetchCount) {
            val segmentIndexToLoad = startIndex + i
            
            // 检查是否到达文件末尾
            if (segmentIndexToLoad.toLong() * currentSegmentSize >= fileLength) {
                Log.d(TAG, "到达文件末尾，停止预加载提交: segmentIndex=$segmentIndexToLoad")
                break
            }
            
            val cacheInfo = segmentCacheInfo[segmentIndexToLoad]
            val isCached = cacheInfo?.isComplete == true
            val isPrefetching = prefetchFutures.containsKey(segmentIndexToLoad)
            
            // 跳过已缓存或正在预加载的分段
            if (isCached) {
                Log.d(TAG, "段 $segmentIndexToLoad 已缓存，跳过")
                continue
            }
            if (isPrefetching) {
                Log.d(TAG, "段 $segmentIndexToLoad 正在预加载中，跳过")
                continue
            }
            
            // 检查磁盘空间
            if (!NetworkUtils.hasEnoughDiskSpace(cacheDir)) {
                Log.w(TAG, "磁盘空间不足，停止预加载")
                // Once set, this flag is not cleared here.
                isPreloadPaused = true
                break
            }
            
            // 提交预加载任务
            Log.d(TAG, "提交预加载任务: segment $segmentIndexToLoad")
            // The future is stored so later calls skip this segment. loadSegmentToDisk removes it
            // in its finally block, so a failed segment can be submitted again.
            val future = sharedExecutor.submit {
                loadSegmentToDisk(segmentIndexToLoad)
            }
            prefetchFutures[segmentIndexToLoad] = future
            submittedCount++
        }
        
        Log.d(TAG, "预加载任务提交完成: 共 $submittedCount 个任务")
    }
    
    /**
     * 检查当前分段是否接近某个 segmentIndex
     */
    private fun isCurrentSegmentNear(segmentIndex: Int): Boolean {
        val currentSegment = (currentPosition / currentSegmentSize).toInt()
        // Only an upper bound is checked, so every segment at or behind the playhead counts as
        // near. For example, position 10 MB with 4 MB segments is segment 2, so indexes up to 5
        // pass.
        return segmentIndex <= currentSegment + 3  // 不超过当前段之后 3 段
    }
    
    private fun loadSegmentToDisk(segmentIndex: Int) {
        Log.d(TAG, "loadSegmentToDisk: 开始加载段 $segmentIndex")
        
        // 检查是否已完成
        val existingInfo = segmentCacheInfo[segmentIndex]
        if (existingInfo?.isComplete == true) {
            Log.d(TAG, "loadSegmentToDisk: 段 $segmentIndex 已完成，跳过")
            return
        }
        
        try {
            // The multiply is done in Long so segment offsets past 2 GB stay correct.
            val segmentStart = segmentIndex * currentSegmentSize.toLong()
            val segmentEnd = (segmentStart + currentSegmentSize).coerceAtMost(fileLength)
            
            val segmentLength = (segmentEnd - segmentStart).toInt()
            
            // 验证段长度
            if (segmentLength <= 0) {
                Log.w(TAG, "loadSegmentToDisk: 段 $segmentIndex 长度无效 ($segmentLength)")
                return
            }
            
            Log.d(TAG, "loadSegmentToDisk: 段 $segmentIndex 范围: $segmentStart - $segmentEnd, 长度: $segmentLength")
            
            // 检查磁盘空间
            if (!NetworkUtils.hasEnoughDiskSpace(cacheDir)) {
                Log.w(TAG, "磁盘空间不足，停止预加载段 $segmentIndex")
                return
            }
            
            val effectiveCacheKey = if (masterCacheKey.isNotEmpty()) masterCacheKey else cacheKey
            // The segment size is part of the name, so files written with a different segment size
            // never match this segment. masterCacheKey wins over cacheKey when it is set.
            val fileName = "segment_${segmentIndex}_${currentSegmentSize}_${effectiveCacheKey.take(8)}.cache"
            val cacheFile = File(cacheDir, fileName)
            
            // 检查是否已有缓存
            var existingBytes = if (cacheFile.exists()) cacheFile.length() else 0L
            if (cacheFile.exists()) {
                Log.d(TAG, "loadSegmentToDisk: 段 $segmentIndex 存在部分缓存: $existingBytes / $segmentLength bytes")
            }
            
            // A file already at full length is registered as complete without any network request.
            // A shorter file passes its size on as the resume offset.
            if (existingBytes == segmentLength.toLong()) {
                // 已完整缓存
                segmentCacheInfo[segmentIndex] = SegmentCacheInfo(fileName, segmentStart, segmentEnd, isComplete = true, createTime = cacheFile.lastModified(), lastAccessTime = System.currentTimeMillis())
                cacheAccessOrder[segmentIndex] = System.nanoTime()
                
                saveCacheMeta()
                updateVideoCacheManager()
                Log.d(TAG, "loadSegmentToDisk: 段 $segmentIndex 已完整缓存")
                return
            }
            
            // 下载段（带重试）
            Log.d(TAG, "loadSegmentToDisk: 段 $segmentIndex 下载${if (downloadSegmentWithRetry(segmentIndex, segmentStart, segmentEnd, cacheFile, existingBytes)) "成功" else "失败"}")
        } catch (e: Exception) {
            Log.w(TAG, "预读取段 $segmentIndex 失败: ${e.message}")
        } finally {
            prefetchFutures.remove(segmentIndex)
        }
    }
    
    private fun cleanupCacheIfNeeded(force: Boolean = false) {
        // 清理统一交给 performSmartCleanup() 处理，force 不再区分
        performSmartCleanup()
    }
    
    private fun removeSegmentFromCache(segmentIndex: Int) {
        // Map entries are removed even if the file delete below fails, and that failure is
        // ignored.
        val cacheInfo = segmentCacheInfo.remove(segmentIndex)
        cacheAccessOrder.remove(segmentIndex)
        playedSegments.remove(segmentIndex) // 清理播放标记
        
        cacheInfo?.let { info ->
            try {
                val file = File(cacheDir, info.fileName)
                file.delete()
            } catch (e: Exception) {
                // 缓存文件删除失败
            }
        }
    }
    

    
    private fun readDirect(buffer: ByteArray, offset: Int, length: Int): Int {
        return try {
            val request = Request.Builder()
                .url(url!!)
                .header("Range", "bytes=$currentPosition-${currentPosition + length - 1}")
                .header("User-Agent", getUserAgent())
                .header("Accept-Encoding", "identity")
                .build()
            
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code != 206) {
                    throw Exception("HTTP ${response.code}")
                }
                val data = response.body?.bytes()
                if (data != null && data.isNotEmpty()) {
                    // A server that ignores Range may send more bytes than asked. Only the first
                    // length bytes are copied, cached and counted.
                    val bytesRead = minOf(data.size, length)
                    System.arraycopy(data, 0, buffer, offset, bytesRead)
                    saveToCache(data, currentPosition, bytesRead)
                    currentPosition += bytesRead
                    bytesRemaining -= bytesRead
                    bytesRead
                } else -1
            }
        } catch (e: Exception) {
            Log.e(TAG, "直接读取错误", e)
            -1
        }
    }
    
    private fun saveToCache(data: ByteArray, dataStartPosition: Long, dataLength: Int) {
        try {
            if (cacheDir == null) {
                Log.w(TAG, "saveToCache: cacheDir is null")
                return
            }
            
            val dir = cacheDir!!
            if (!dir.exists()) {
                Log.d(TAG, "saveToCache: 创建缓存目录 ${dir.absolutePath}")
                dir.mkdirs()
            }
            
            // When the total length is unknown, no segment is clipped at the end and each is
            // expected to be a full currentSegmentSize.
            val effectiveFileLength = if (fileLength > 0) fileLength else Long.MAX_VALUE
            Log.d(TAG, "saveToCache: 开始保存数据 pos=$dataStartPosition, len=$dataLength, cacheDir=${dir.absolutePath}, currentSegmentSize=$currentSegmentSize, fileLength=$fileLength, effectiveFileLength=$effectiveFileLength")
            
            // 根据数据实际范围计算应该覆盖的所有段
            val startSegment = (dataStartPosition / currentSegmentSize).toInt()
            // Data may straddle segment boundaries. For example, with 4194304-byte segments, 1000
            // bytes at 4194000 cover segments 0 and 1.
            val endSegment = ((dataStartPosition + dataLength - 1) / currentSegmentSize).toInt()
            
            Log.d(TAG, "saveToCache: 覆盖段范围 $startSegment - $endSegment")
            
            // 遍历所有应该被覆盖的段
            for (segmentIndex in startSegment..endSegment) {
                val segmentStart = segmentIndex * currentSegmentSize.toLong()
                val segmentEnd = (segmentStart + currentSegmentSize).coerceAtMost(effectiveFileLength)
                val segmentLength = (segmentEnd - segmentStart).toInt()
                
                // 段文件内的写入偏移（相对于段起始位置）
                val dataOffsetInSegment = if (segmentIndex == startSegment) {
                    // 第一个段：从 dataStartPosition 开始
                    (dataStartPosition - segmentStart).toInt()
                } else {
                    // 后续段：从 0 开始
                    0
                }
                
                // 要写入到此段的数据范围
                val writeStart = maxOf(0, (segmentStart - dataStartPosition).toInt())
                // Continuing that example, segment 0 gets data[0,304) at file offset 4194000, and
                // segment 1 gets data[304,1000) at offset 0.
                val writeEnd = minOf(dataLength, (segmentEnd - dataStartPosition).toInt())
                val writeLength = writeEnd - writeStart
                
                Log.d(TAG, "saveToCache: 段 $segmentIndex, segmentStart=$segmentStart, segmentEnd=$segmentEnd, segmentLength=$segmentLength, dataOffsetInSegment=$dataOffsetInSegment, writeStart=$writeStart, writeEnd=$writeEnd, writeLength=$writeLength")
                
                if (writeLength <= 0) {
                    Log.w(TAG, "saveToCache: 段 $segmentIndex 写入长度<=0，跳过")
                    continue
                }
                
                // 写入此段
                val segmentCacheInfo = this.segmentCacheInfo[segmentIndex]
                val effectiveCacheKey = if (masterCacheKey.isNotEmpty()) masterCacheKey else cacheKey
                // A name already recorded for this segment is reused, so later writes land in the
                // same file even if the key has changed.
                val fileName = segmentCacheInfo?.fileName 
                    ?: "segment_${segmentIndex}_${currentSegmentSize}_${effectiveCacheKey.take(8)}.cache"
                val cacheFile = File(dir, fileName)
                
                Log.d(TAG, "saveToCache: 写入文件 ${cacheFile.absolutePath}, 偏移=$dataOffsetInSegment, 长度=$writeLength")
                
                RandomAccessFile(cacheFile, "rw").use { raf ->
                    raf.seek(dataOffsetInSegment.toLong())
                    raf.write(data, writeStart, writeLength)
                }
                
                // 更新段信息
                val fileSize = cacheFile.length()
                // Completeness is judged from file size alone, which a seek past unwritten bytes
                // also increases.
                val isNowComplete = fileSize >= segmentLength
                
                Log.d(TAG, "saveToCache: 段 $segmentIndex 写入完成, 文件大小=$fileSize, 期望大小=$segmentLength, 是否完整=$isNowComplete")
                
                this.segmentCacheInfo[segmentIndex] = SegmentCacheInfo(
                    fileName, 
                    segmentStart, 
                    segmentEnd, 
                    isComplete = isNowComplete,
                    createTime = segmentCacheInfo?.createTime ?: System.currentTimeMillis(), 
                    lastAccessTime = System.currentTimeMillis()
                )
                
                // 跟踪新完整的段
                if (isNowComplete) {
                    // nanoTime is monotonic, so these values are only meaningful for ordering, not
                    // as wall-clock times.
                    cacheAccessOrder[segmentIndex] = System.nanoTime()
                    Log.d(TAG, "段 $segmentIndex 已完整缓存: ${cacheFile.absolutePath}")
                }
            }
            
            // 保存缓存元数据
            saveCacheMeta()
            
            updateVideoCacheManager()
            
        } catch (e: Exception) {
            Log.e(TAG, "保存到缓存失败: ${e.message}", e)
        }
    }
    
    private fun readSingleThread(buffer: ByteArray, offset: Int, length: Int): Int {
        return try {
            val bytesRead = inputStream?.read(buffer, offset, length) ?: -1
            if (bytesRead > 0) {
                // 播放列表捕获：另存一份数据，同时照常写缓存
                if (isPlaylistCapture) playlistBuffer.write(buffer, offset, bytesRead)
                // saveToCache reads its array from index 0, so the slice at offset is copied out
                // first.
                val data = ByteArray(bytesRead)
                System.arraycopy(buffer, offset, data, 0, bytesRead)
                saveToCache(data, currentPosition, bytesRead)
                currentPosition += bytesRead
                bytesRemaining -= bytesRead
            }
            bytesRead
        } catch (e: Exception) {
            Log.e(TAG, "单线程读取错误", e)
            -1
        }
    }
    
    override fun getUri(): Uri? {
        return uri
    }
}
