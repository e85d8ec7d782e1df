/*
 * Streams a file from an SMB share to a Media3 player. Files under 10 MB go through one sequential
 * stream; larger files are copied in 4 MB segments into files under a per-URI cache directory, and
 * reads are served from those files. open builds a jcifs context from the URI's user info, checks
 * the file and works out the range to serve. In segment mode it then blocks to fetch the current
 * segment and queues the next six on a shared pool of eight threads. read sends each call to the
 * segment path or the plain stream; the segment path waits briefly for queued fetches, loads
 * missing segments and falls back to a fresh stream when no cached bytes are available. Segment
 * bookkeeping lives in concurrent maps shared with the pool threads, and close cancels pending
 * work and deletes this URI's cache directory.
 */
package com.evdanex.video.utils

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile

/**
 * 直接磁盘缓存 - 分段写入磁盘后从磁盘读取
 */
class SmbMultiThreadDataSource : BaseDataSource(true) {
    
    companion object {
        private const val TAG = "SmbDiskDS"
        /**
         * A byte position maps to segment position / SEGMENT_SIZE at offset position %
         * SEGMENT_SIZE; for example 10,000,000 falls in segment 2, which starts at 8,388,608, at
         * offset 1,611,392.
         */
        private const val SEGMENT_SIZE = 4 * 1024 * 1024  // 4MB
        private const val THREAD_COUNT = 8
        /**
         * Files of at least this many bytes use the segment cache; a file of exactly 10,485,760
         * bytes qualifies and is split into segments 0 to 2, the last only 2,097,152 bytes long.
         */
        private const val MULTI_THREAD_MIN_SIZE = 10 * 1024 * 1024L
        private const val READ_TIMEOUT = 60000
        private const val CONNECT_TIMEOUT = 5000
        /**
         * Serves both as the jcifs socket buffer size and as the size of the copy buffer used when
         * writing a segment to disk.
         */
        private const val READ_BUFFER_SIZE = 1024 * 1024
        private const val PREFETCH_SEGMENTS = 6
        /**
         * Once more than this many segments are recorded, cleanupCacheIfNeeded trims the least
         * recently read ones.
         */
        private const val MAX_CACHE_SEGMENTS = 24
        private const val SMB_MULTICHANNEL_CONNECTIONS = 8
        /**
         * Upper bound, in milliseconds, on how long readFromSegment blocks on a pending fetch of
         * its segment before going on without it.
         */
        private const val SEGMENT_WAIT_TIMEOUT = 5000L
        
        // 全局缓存目录（通过initCacheDir初始化）
        private var globalCacheDir: File? = null
        
        // 引用计数
        private val activeDataSourceCount = AtomicInteger(0)
        
        /**
         * Created on first use and held by the companion, so every instance queues its segment
         * fetches on the same eight threads; daemon threads do not keep the process alive on their
         * own.
         */
        private val sharedExecutor: ExecutorService by lazy {
            Executors.newFixedThreadPool(THREAD_COUNT) { runnable ->
                Thread(runnable, "SMB-Disk-${System.nanoTime() % 10000}").apply {
                    isDaemon = true
                    priority = Thread.MAX_PRIORITY
                }
            }
        }
        
        /**
         * 初始化缓存目录
         */
        fun initCacheDir(cacheDir: File) {
            // Each later open creates its per-URI directory under this folder, so calling this
            // again only affects sources opened afterwards.
            globalCacheDir = File(cacheDir, "smb_video_cache")
            globalCacheDir?.let { dir ->
                if (!dir.exists()) {
                    dir.mkdirs()
                }
            }
        }
        
        /**
         * 清空全局缓存
         */
        fun clearAllCache() {
            globalCacheDir?.let { dir ->
                if (dir.exists()) {
                    // Deletes every entry under the shared folder, including directories of
                    // sources that are still open.
                    dir.listFiles()?.forEach { it.deleteRecursively() }
                }
            }
        }
    }
    
    private var smbFile: SmbFile? = null
    private var uri: Uri? = null
    /**
     * Bytes still to serve from the requested range; read returns end of input once it reaches
     * zero.
     */
    private var bytesRemaining: Long = 0
    private var opened = false
    private var inputStream: InputStream? = null
    /**
     * Absolute offset in the remote file of the next byte to return; every read path advances it
     * together with bytesRemaining.
     */
    private var currentPosition: Long = 0
    private var fileLength: Long = 0
    /**
     * Chosen once per open from the file size; it decides, for every later read, between the
     * segment cache and the single stream in inputStream.
     */
    private var useMultiThread = true
    private var currentSegmentIndex: Int = 0
    private var cifsContext: CIFSContext? = null
    
    // 根据全局缓存目录创建的子目录
    private var cacheDir: File? = null
    
    // 段缓存映射：segmentIndex -> 缓存文件名
    private val segmentCacheFiles = ConcurrentHashMap<Int, String>()
    // LRU 访问顺序：segmentIndex -> 最后访问时间
    private val cacheAccessOrder = ConcurrentHashMap<Int, Long>()
    // 缓存清理锁
    private val cacheLock = Any()
    
    // 预读取任务
    private val prefetchFutures = ConcurrentHashMap<Int, Future<*>>()
    
    /**
     * Sets up the connection and the range, prepares the first data and returns the number of
     * bytes it will serve, or C.LENGTH_UNSET when that count is not positive. Failures from jcifs,
     * and the missing-file check, propagate to the caller.
     */
    override fun open(dataSpec: DataSpec): Long {
        val startTime = System.currentTimeMillis()
        
        // The user info followed by '@' is cut from the URI string so credentials stay out of the
        // log lines.
        val originalUri = dataSpec.uri
        // 日志中不输出用户名和密码
        val safeUri = originalUri.encodedUserInfo?.let { originalUri.toString().replace("$it@", "") }
            ?: originalUri.toString()
        Log.d(TAG, "打开: $safeUri, position=${dataSpec.position}")
        
        uri = dataSpec.uri
        
        // 初始化缓存目录（基于URI）
        val uriString = uri.toString()
        // The directory name comes from generateCacheKey, so reopening the same URI string reuses
        // the same folder until close deletes it.
        cacheDir = File(globalCacheDir, generateCacheKey(uriString))
        cacheDir?.let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        
        // Protocol limits, timeouts and buffer sizes for this source's jcifs context; every stream
        // opened later by this instance, including those on pool threads, uses the resulting
        // context.
        val prop = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "SMB311")
            setProperty("jcifs.smb.client.maxVersion", "SMB311")
            setProperty("jcifs.smb.client.connTimeout", CONNECT_TIMEOUT.toString())
            setProperty("jcifs.smb.client.soTimeout", READ_TIMEOUT.toString())
            setProperty("jcifs.smb.client.responseTimeout", READ_TIMEOUT.toString())
            setProperty("jcifs.smb.client.rcv_buf_size", READ_BUFFER_SIZE.toString())
            setProperty("jcifs.smb.client.snd_buf_size", READ_BUFFER_SIZE.toString())
            setProperty("jcifs.smb.client.useLargeReadWrite", "true")
            setProperty("jcifs.smb.client.useSMB2Negotiation", "true")
            setProperty("jcifs.smb.client.enableSMB3", "true")
            setProperty("jcifs.smb.client.useSMBMultichannel", "true")
            setProperty("jcifs.smb.client.maxSMBMultichannelConnections", SMB_MULTICHANNEL_CONNECTIONS.toString())
            setProperty("jcifs.smb.client.multichannel", "true")
            setProperty("jcifs.smb.client.signingPreferred", "true")
            setProperty("jcifs.resolveOrder", "DNS")
            setProperty("jcifs.smb.client.ipcSigningEnforced", "false")
            setProperty("jcifs.smb.client.encryptData", "false")
        }
        
        val config = PropertyConfiguration(prop)
        cifsContext = BaseContext(config)
        
        // Credentials are attached only when the user name part is non-empty; otherwise the
        // context built above is used as it is.
        val userInfo = uri?.userInfo
        if (!userInfo.isNullOrEmpty()) {
            // userInfo is split on the first ':' into user and password. A missing password becomes an
            // empty string.
            val parts = userInfo.split(":", limit = 2)
            val username = parts.getOrNull(0).orEmpty()
            val password = parts.getOrNull(1).orEmpty()
            if (username.isNotEmpty()) {
                val auth = NtlmPasswordAuthenticator("", username, password)
                cifsContext = cifsContext?.withCredentials(auth)
            }
        }
        
        smbFile = SmbFile(uriString, cifsContext)
        
        // Throws a plain Exception, not an IOException, when the file is absent.
        if (!smbFile!!.exists()) {
            throw Exception("SMB文件不存在: $safeUri")
        }
        
        fileLength = smbFile!!.length()
        
        // 记录新的活跃数据源
        activeDataSourceCount.incrementAndGet()
        
        currentPosition = dataSpec.position
        
        // The range is clamped to what is left in the file: position 9,000,000 with a requested
        // length of 2,000,000 in a 10,000,000-byte file gives 1,000,000, and a length of zero or
        // less means read to the end.
        bytesRemaining = if (dataSpec.length > 0) {
            minOf(dataSpec.length, fileLength - currentPosition)
        } else {
            fileLength - currentPosition
        }
        
        useMultiThread = fileLength >= MULTI_THREAD_MIN_SIZE
        Log.d(TAG, "多线程=$useMultiThread, 文件大小=${fileLength / 1024 / 1024}MB")
        
        if (useMultiThread) {
            // 立即加载当前需要的段到磁盘
            currentSegmentIndex = (currentPosition / SEGMENT_SIZE).toInt()
            // Blocks until the segment holding the start position is on disk, then queues the
            // following six segments on the shared pool so reads further on need not wait.
            loadSegmentImmediate(currentSegmentIndex)
            
            // 预读取
            prefetchAggressive(currentSegmentIndex + 1)
        } else {
            // Small files are read from one stream opened at offset zero and skipped forward to
            // the start position.
            inputStream = smbFile!!.inputStream
            if (currentPosition > 0 && inputStream != null) {
                inputStream!!.skip(currentPosition)
            }
        }
        
        opened = true
        
        val elapsed = System.currentTimeMillis() - startTime
        Log.d(TAG, "打开完成: 用时${elapsed}ms")
        
        return if (bytesRemaining > 0) bytesRemaining else C.LENGTH_UNSET.toLong()
    }
    
    /**
     * Returns end of input before open or once the range is used up; otherwise it caps the request
     * at bytesRemaining and hands it to the path chosen in open.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!opened) return C.RESULT_END_OF_INPUT
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        
        var actualLength = length
        // For example, 65,536 requested with 1,000 left becomes a read of 1,000.
        if (bytesRemaining > 0 && bytesRemaining < actualLength) {
            actualLength = bytesRemaining.toInt()
        }
        
        return if (useMultiThread) {
            readWithDiskCache(buffer, offset, actualLength)
        } else {
            readSingleThread(buffer, offset, actualLength)
        }
    }
    
    /**
     * 从磁盘缓存读取
     */
    private fun readWithDiskCache(buffer: ByteArray, offset: Int, length: Int): Int {
        // Copies from segment files in a loop, crossing a segment boundary when the request spans
        // two, and stops early once some bytes were copied but the next segment yields nothing.
        val startTime = System.nanoTime()
        var totalRead = 0
        var bufferOffset = offset
        var remaining = length
        
        while (remaining > 0 && bytesRemaining > 0) {
            val segmentIndex = (currentPosition / SEGMENT_SIZE).toInt()
            val segmentOffset = (currentPosition % SEGMENT_SIZE).toInt()
            // Each pass stays inside one segment: at offset 1,611,392 at most 2,582,912 bytes are
            // taken before the loop moves to the next segment.
            val toRead = minOf(remaining, SEGMENT_SIZE - segmentOffset)
            
            // 先从磁盘缓存读取
            val read = readFromSegment(segmentIndex, segmentOffset, buffer, bufferOffset, toRead)
            
            if (read > 0) {
                totalRead += read
                bufferOffset += read
                remaining -= read
                currentPosition += read
                bytesRemaining -= read
                
                // 段读取完成，触发预读取
                if (segmentOffset + read >= SEGMENT_SIZE) {
                    // Finishing a segment queues the six segments after it; those already cached
                    // or pending are skipped inside prefetchAggressive.
                    prefetchAggressive(segmentIndex + 1)
                }
            } else if (totalRead > 0) {
                // Bytes already copied are returned as a short read; when the first attempt yields
                // nothing, the whole request goes to readDirect, which opens a fresh stream at
                // currentPosition.
                break
            } else {
                // 磁盘缓存失败，直接读取
                return readDirect(buffer, offset, length)
            }
        }
        
        val elapsed = (System.nanoTime() - startTime) / 1_000_000
        if (elapsed > 0 && totalRead > 256 * 1024) {
            // Logged only for reads over 256 KB that took at least one millisecond; 1,048,576
            // bytes in 20 ms logs 50.0 MB/s.
            val speedMBps = totalRead / 1024.0 / 1024.0 / (elapsed / 1000.0)
            Log.d(TAG, "速度: ${String.format("%.1f", speedMBps)} MB/s (${totalRead}bytes/${elapsed}ms)")
        }
        
        return if (totalRead > 0) totalRead else C.RESULT_END_OF_INPUT
    }
    
    /**
     * 从指定段缓存文件读取
     */
    private fun readFromSegment(segmentIndex: Int, segmentOffset: Int, 
                                 buffer: ByteArray, bufferOffset: Int, length: Int): Int {
        // 先等待预读取完成
        prefetchFutures[segmentIndex]?.let { future ->
            try {
                // A pending fetch of this segment is awaited for up to SEGMENT_WAIT_TIMEOUT;
                // timeouts and task failures are ignored, and the lookup below decides the
                // outcome.
                if (!future.isDone) {
                    future.get(SEGMENT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS)
                }
            } catch (e: Exception) {
                // 超时或失败，继续
            }
        }
        
        // 尝试从缓存文件读取
        val cachePath = segmentCacheFiles[segmentIndex]
        // A missing segment is fetched synchronously, but this call still returns 0, so the caller
        // serves the current request through readDirect and later reads can use the new file.
        if (cachePath == null) {
            // 缓存不存在，立即加载
            loadSegmentImmediate(segmentIndex)
            return 0
        }
        
        val cacheFile = File(cacheDir, cachePath)
        // A file gone from disk, for example after clearAllCache, drops its mapping so the next
        // call reloads the segment.
        if (!cacheFile.exists()) {
            segmentCacheFiles.remove(segmentIndex)
            cacheAccessOrder.remove(segmentIndex)
            return 0
        }
        
        return try {
            // 从缓存文件读取指定偏移和长度
            RandomAccessFile(cacheFile, "r").use { raf ->
                raf.seek(segmentOffset.toLong())
                // Each call opens the file, seeks to the in-segment offset and reads; a successful
                // read refreshes the segment's access time, which eviction sorts by.
                val read = raf.read(buffer, bufferOffset, length)
                if (read > 0) {
                    cacheAccessOrder[segmentIndex] = System.nanoTime()
                }
                read
            }
        } catch (e: Exception) {
            Log.w(TAG, "从磁盘读取段 $segmentIndex 失败: ${e.message}")
            0
        }
    }
    
    /**
     * 立即加载段到磁盘（阻塞）
     */
    private fun loadSegmentImmediate(segmentIndex: Int) {
        // Blocking counterpart of loadSegmentToDisk: streams one segment from the server into a
        // new file and records it only when every byte arrived. It runs on the caller's thread and
        // swallows failures, leaving the segment unrecorded.
        if (segmentCacheFiles.containsKey(segmentIndex)) return
        
        try {
            val segmentStart = segmentIndex * SEGMENT_SIZE.toLong()
            val segmentEnd = minOf(segmentStart + SEGMENT_SIZE, fileLength)
            // The last segment is shorter: in a 10,485,760-byte file segment 2 covers 2,097,152
            // bytes, and an index past the end gives zero or less and returns early.
            val segmentLength = (segmentEnd - segmentStart).toInt()
            
            if (segmentLength <= 0) return
            
            val uriString = uri.toString()
            val context = cifsContext ?: return
            
            // Each load opens its own stream on the shared context and reaches the segment start
            // by skipping in steps of at most 8 MB.
            SmbFile(uriString, context).inputStream.use { input ->
                // 跳到段位置
                var skipped = 0L
                while (skipped < segmentStart) {
                    val toSkip = minOf(segmentStart - skipped, 8 * 1024 * 1024L)
                    val actualSkipped = input.skip(toSkip)
                    if (actualSkipped <= 0) break
                    skipped += actualSkipped
                }
                
                // 创建段缓存文件
                val tempFileName = "segment_${segmentIndex}_${System.nanoTime()}.cache"
                // The name includes a nanosecond stamp, so repeated loads of one index write to
                // distinct files.
                val tempFile = File(cacheDir, tempFileName)
                
                // 直接写入磁盘
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(READ_BUFFER_SIZE)
                    var totalRead = 0
                    
                    while (totalRead < segmentLength) {
                        val toRead = minOf(READ_BUFFER_SIZE, segmentLength - totalRead)
                        val read = input.read(buffer, 0, toRead)
                        if (read < 0) break
                        
                        output.write(buffer, 0, read)
                        totalRead += read
                    }
                    
                    // Only a complete segment is published to the map; a short copy ended by end
                    // of stream is deleted.
                    if (totalRead == segmentLength) {
                        segmentCacheFiles[segmentIndex] = tempFileName
                        cacheAccessOrder[segmentIndex] = System.nanoTime()
                        
                        // 清理旧缓存
                        cleanupCacheIfNeeded()
                        
                        Log.d(TAG, "段 $segmentIndex 已缓存到磁盘: ${tempFile.absolutePath}")
                    } else {
                        tempFile.delete()
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "立即加载段 $segmentIndex 失败: ${e.message}")
        }
    }
    
    /**
     * 激进预读取 - 提前加载更多段到磁盘
     */
    private fun prefetchAggressive(startSegment: Int) {
        // Queues background loads for up to PREFETCH_SEGMENTS segments starting at startSegment,
        // stopping at the end of the file.
        for (i in 0 until PREFETCH_SEGMENTS) {
            val segmentIndex = startSegment + i
            val segmentStart = segmentIndex.toLong() * SEGMENT_SIZE
            
            if (segmentStart >= fileLength) break
            // Segments already on disk or already queued are skipped, so repeated triggers do not
            // duplicate work.
            if (segmentCacheFiles.containsKey(segmentIndex)) continue
            if (prefetchFutures.containsKey(segmentIndex)) continue
            
            val future = sharedExecutor.submit {
                loadSegmentToDisk(segmentIndex)
            }
            // The future is recorded so readFromSegment can wait on it and close can cancel it.
            prefetchFutures[segmentIndex] = future
        }
    }
    
    /**
     * 异步加载段到磁盘（预读取用）
     */
    private fun loadSegmentToDisk(segmentIndex: Int) {
        // Pool-thread version of loadSegmentImmediate; unlike it, it returns without writing when
        // a skip makes no progress.
        if (segmentCacheFiles.containsKey(segmentIndex)) return
        
        try {
            val segmentStart = segmentIndex * SEGMENT_SIZE.toLong()
            val segmentEnd = minOf(segmentStart + SEGMENT_SIZE, fileLength)
            val segmentLength = (segmentEnd - segmentStart).toInt()
            
            if (segmentLength <= 0) return
            
            val uriString = uri.toString()
            val context = cifsContext ?: return
            
            SmbFile(uriString, context).inputStream.use { input ->
                // 跳到段位置
                var skipped = 0L
                while (skipped < segmentStart) {
                    val toSkip = minOf(segmentStart - skipped, 8 * 1024 * 1024L)
                    val actualSkipped = input.skip(toSkip)
                    if (actualSkipped <= 0) return
                    skipped += actualSkipped
                }
                
                // 创建段缓存文件
                val tempFileName = "segment_${segmentIndex}_${System.nanoTime()}.cache"
                val tempFile = File(cacheDir, tempFileName)
                
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(READ_BUFFER_SIZE)
                    var totalRead = 0
                    
                    while (totalRead < segmentLength) {
                        val toRead = minOf(READ_BUFFER_SIZE, segmentLength - totalRead)
                        val read = input.read(buffer, 0, toRead)
                        if (read < 0) break
                        
                        output.write(buffer, 0, read)
                        totalRead += read
                    }
                    
                    if (totalRead == segmentLength) {
                        segmentCacheFiles[segmentIndex] = tempFileName
                        cacheAccessOrder[segmentIndex] = System.nanoTime()
                        cleanupCacheIfNeeded()
                    } else {
                        tempFile.delete()
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "预读取段 $segmentIndex 失败: ${e.message}")
        } finally {
            // Removing the future in every outcome lets a failed segment be queued again by a
            // later prefetchAggressive call.
            prefetchFutures.remove(segmentIndex)
        }
    }
    
    /**
     * 清理缓存（LRU策略）
     */
    private fun cleanupCacheIfNeeded() {
        // Checked once without the lock and again inside it, so concurrent loaders do not evict
        // twice. It removes the least recently read entries until four below the limit: with 25
        // segments, 25 - 24 + 4 = 5 are deleted, leaving 20.
        if (segmentCacheFiles.size > MAX_CACHE_SEGMENTS) {
            synchronized(cacheLock) {
                if (segmentCacheFiles.size > MAX_CACHE_SEGMENTS) {
                    val sortedEntries = cacheAccessOrder.entries.sortedBy { it.value }
                    val toRemove = sortedEntries.take(segmentCacheFiles.size - MAX_CACHE_SEGMENTS + 4)
                    
                    toRemove.forEach { entry ->
                        removeSegmentFromCache(entry.key)
                    }
                }
            }
        }
    }
    
    /**
     * 从缓存中移除段
     */
    private fun removeSegmentFromCache(segmentIndex: Int) {
        // Removes both map entries and deletes the file; a deletion error is ignored.
        val filename = segmentCacheFiles.remove(segmentIndex)
        cacheAccessOrder.remove(segmentIndex)
        if (filename != null) {
            try {
                File(cacheDir, filename).delete()
            } catch (e: Exception) {
                // 忽略删除失败
            }
        }
    }
    
    /**
     * 直接读取（无缓存）
     */
    private fun readDirect(buffer: ByteArray, offset: Int, length: Int): Int {
        // Fallback with no caching: opens a new stream, skips to currentPosition, does a single
        // read and advances the position by what it got. It returns end of input without a context
        // and rethrows other failures as IOException.
        return try {
            val uriString = uri.toString()
            val context = cifsContext ?: return C.RESULT_END_OF_INPUT
            
            SmbFile(uriString, context).inputStream.use { input ->
                var skipped = 0L
                while (skipped < currentPosition) {
                    val toSkip = minOf(currentPosition - skipped, 8 * 1024 * 1024L)
                    val actualSkipped = input.skip(toSkip)
                    if (actualSkipped <= 0) break
                    skipped += actualSkipped
                }
                
                val read = input.read(buffer, offset, length)
                if (read > 0) {
                    currentPosition += read
                    bytesRemaining -= read
                }
                read
            }
        } catch (e: Exception) {
            Log.e(TAG, "直接读取错误", e)
            throw if (e is IOException) e else IOException(e)
        }
    }
    
    private fun readSingleThread(buffer: ByteArray, offset: Int, length: Int): Int {
        return try {
            // A missing stream counts as end of input (-1).
            val read = inputStream?.read(buffer, offset, length) ?: -1
            if (read > 0) {
                currentPosition += read
                bytesRemaining -= read
            }
            read
        } catch (e: Exception) {
            Log.e(TAG, "单线程读取错误", e)
            throw if (e is IOException) e else IOException(e)
        }
    }
    
    override fun getUri(): Uri? = uri
    
    /**
     * Cancels queued fetches with interruption, forgets all segment bookkeeping and drops the
     * connection objects. It then deletes this URI's cache directory, so reopening the same URI
     * fetches every segment again.
     */
    override fun close() {
        opened = false
        
        // 取消所有预读取任务
        for (future in prefetchFutures.values) {
            try {
                future.cancel(true)
            } catch (e: Exception) {
                // 忽略取消失败
            }
        }
        prefetchFutures.clear()
        segmentCacheFiles.clear()
        cacheAccessOrder.clear()
        
        try {
            inputStream?.close()
        } catch (e: Exception) {
            // 忽略关闭失败
        }
        inputStream = null
        smbFile = null
        cifsContext = null
        uri = null
        
        bytesRemaining = 0
        currentPosition = 0
        fileLength = 0
        currentSegmentIndex = 0
        
        // 引用计数减1
        activeDataSourceCount.decrementAndGet()
        
        // 无论当前文件是否播放结束，都自动清理缓存
        cacheDir?.let { dir ->
            if (dir.exists()) {
                try {
                    // The directory is removed even when playback stopped midway.
                    dir.deleteRecursively()
                    Log.d(TAG, "SMB播放结束，已自动清理缓存: ${dir.absolutePath}")
                } catch (e: Exception) {
                    Log.w(TAG, "清理SMB缓存失败: ${e.message}")
                }
            }
        }
        cacheDir = null
    }
    
    /**
     * 手动释放资源
     */
    fun release() {
        // Same effect as close.
        close()
    }
    
    private fun generateCacheKey(path: String): String {
        val hash = path.hashCode().toString()
        val suffix = path.takeLast(50).replace("[^a-zA-Z0-9]".toRegex(), "_")
        return "${hash}_$suffix"
    }
}
