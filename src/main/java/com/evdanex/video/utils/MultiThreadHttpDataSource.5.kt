package com.evdanex.video.utils

import android.net.Uri
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

// 活跃数据源计数
private val activeDataSourceCount = AtomicInteger(0)

/**
 * 多线程HTTP数据源
 * 专为HLS缓存优化
 */
@OptIn(UnstableApi::class)
class MultiThreadHttpDataSource : BaseDataSource(true) {
    // 核心参数
    private var uri: Uri? = null
    private var url: URL? = null
    private var cacheDir: File? = null
    private var cacheKey: String = ""

    // 缓存相关
    private var cacheMetaFile: File? = null
    private val segmentCacheInfo = ConcurrentHashMap<Int, SegmentCacheInfo>()
    // Values written by loadCacheMeta are System.nanoTime readings, not wall-clock times, so
    // compare them only with each other.
    private val cacheAccessOrder = ConcurrentHashMap<Int, Long>() // segmentIndex -> lastAccessTime
    private val playedSegments = ConcurrentHashMap<Int, Boolean>() // 已播放的段 -> 是否已播放


    var currentSegmentIndex = 0 // 当前播放的段索引
        private set

    // 下载控制
    private val prefetchFutures = ConcurrentHashMap<Int, Future<*>>()

    // 连接状态
    private var opened = false
    private var inputStream: InputStream? = null
    private var currentPosition = 0L
    private var bytesRemaining = 0L
    private var fileLength = 0L
    // This is the 4 MiB default. loadCacheMeta may replace it with a saved value between 2 MiB and
    // 8 MiB, which shifts every position-to-index mapping.
    private var currentSegmentSize = 4194304  // 当前段大小（默认4MB）

    // 网络状态
    private var listenerKey: String? = null

    // HLS专用：缓存文件访问
    private var isHLSSegment: Boolean = false
    private var hlsCacheFile: File? = null
    private var hlsCacheInputStream: InputStream? = null
    private var hlsCacheOutputStream: FileOutputStream? = null

    // HLS专用：缓存管理
    private var videoName: String = ""
    private var sourceName: String = ""
    private var episodeName: String = ""
    private var masterCacheKey: String = ""

    // Playlist 捕获（仅用于保存到 playlistCache）
    private var isPlaylistCapture = false
    private val playlistBuffer = ByteArrayOutputStream()




    override fun close() {
        opened = false

        // 第一步：快速取消所有下载任务，不等待完成
        prefetchFutures.values.forEach { future ->
            try {
                // cancel(true) interrupts running prefetches and does not wait for them to finish.
                future.cancel(true)
            } catch (e: Exception) {
                // 忽略取消异常
            }
        }
        prefetchFutures.clear()

        // 第二步：保存缓存元数据
        saveCacheMeta()
        // Both metadata writes read segmentCacheInfo, fileLength and currentSegmentSize, so they
        // must run before those are cleared or reset below.
        updateVideoCacheManager()

        // 第三步：清理临时数据结构（快速操作）
        segmentCacheInfo.clear()
        cacheAccessOrder.clear()
        playedSegments.clear()

        // 第四步：关闭文件流
        try { inputStream?.close() } catch (e: Exception) { }
        inputStream = null

        // HLS缓存流关闭
        try { hlsCacheInputStream?.close() } catch (e: Exception) { }
        hlsCacheInputStream = null

        try { hlsCacheOutputStream?.close() } catch (e: Exception) { }
        hlsCacheOutputStream = null

        // 从活跃集移除
        ownedActiveSegmentUrl?.let { hlsActiveSegmentUrls.remove(it) }
        // Only the URL this instance registered is removed from the shared active set.
        ownedActiveSegmentUrl = null

        // 第五步：保存 playlist（同步）
        if (isPlaylistCapture && playlistBuffer.size() > 0 && masterCacheKey.isNotEmpty()) {
            try {
                // This runs before uri is set to null below, so the stored playlist keeps its
                // source URL.
                val url = uri?.toString() ?: ""
                val content = playlistBuffer.toString("UTF-8")
                storeHlsPlaylist(masterCacheKey, url, content)
            } catch (e: Exception) {
                Log.w("MultiThreadHttpDS", "存储playlist失败: ${e.message}")
            }
        }
        // The buffer is reset even when storing fails, so the next capture starts empty.
        playlistBuffer.reset()
        isPlaylistCapture = false

        // 清理状态
        url = null
        uri = null
        bytesRemaining = 0L
        currentPosition = 0L
        fileLength = 0L
        currentSegmentIndex = 0

        // HLS状态清理
        isHLSSegment = false
        hlsCacheFile = null
        // 注意：ownedActiveSegmentUrl 已在上面清理

        // 减少活跃计数
        activeDataSourceCount.decrementAndGet()

        // 移除网络监听器
        listenerKey?.let {
            Log.d("MultiThreadHttpDS", "移除网络监听器: $it")
            NetworkUtils.removeListener(it)
        }
        listenerKey = null
    }

    // This is the same as close(), including the metadata save and the active count decrement.
    fun release() {
        close()
    }

    private var ownedActiveSegmentUrl: String? = null

    // This delegates so that keys match those VideoCacheManager uses for its entries.
    private fun generateCacheKey(urlString: String): String = VideoCacheManager.generateCacheKey(urlString)

    // Returns 32 lowercase hex characters, two per digest byte.
    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        return digest.digest(input.toByteArray()).joinToString("") {
            "%02x".format(it)
        }
    }

    private fun getUserAgent(): String = "EvdaNex-App/1.0 (Android; MultiThreadHttpDataSource)"




    private fun saveCacheMeta() {
        try {
            cacheMetaFile?.let { meta ->
                val content = buildString {
                    appendLine("# HTTP Video Cache Metadata")
                    appendLine("version=3")
                    appendLine("url=$uri")
                    appendLine("fileLength=$fileLength")
                    appendLine("segmentSize=$currentSegmentSize")
                    appendLine("timestamp=${System.currentTimeMillis()}")
                    appendLine("cacheKey=$cacheKey")
                    appendLine()
                    appendLine("# Segments")
                    segmentCacheInfo.forEach { (index, info) ->
                        if (info.isComplete) {
                            // This writes one line per complete segment as
                            // index,fileName,start,end,createTime,isPlayed, which loadCacheMeta
                            // parses back. Incomplete segments are not persisted.
                            appendLine("$index,${info.fileName},${info.startPosition},${info.endPosition},${info.createTime},${info.isPlayed}")
                        }
                    }
                }
                // This overwrites the whole file on every save.
                meta.writeText(content)
            }
        } catch (e: Exception) {
            Log.w("MultiThreadHttpDS", "保存缓存元数据失败: ${e.message}")
        }
    }

    private fun loadCacheMeta() {
        try {
            cacheMetaFile?.let { meta ->
                if (meta.exists()) {
                    Log.d("MultiThreadHttpDS", "loadCacheMeta: 开始加载元数据文件: ${meta.absolutePath}")
                    val lines = meta.readLines()
                    var inSegments = false
                    var loadedCount = 0
                    var skipCount = 0
                    for (line in lines) {
                        when {
                            // Header comment lines are ignored. Only a "#" line containing
                            // "Segments" starts the segment section, and comma lines before it are
                            // skipped.
                            line.startsWith("#") -> {
                                if (line.contains("Segments")) {
                                    inSegments = true
                                    Log.d("MultiThreadHttpDS", "loadCacheMeta: 进入段数据区域")
                                }
                            }
                            // url, fileLength and cacheKey are only logged. None of them is
                            // checked against this source or restored.
                            line.startsWith("url=") -> {
                                val metaUrl = line.substringAfter("=")
                                Log.d("MultiThreadHttpDS", "loadCacheMeta: 元数据中的URL=$metaUrl")
                            }
                            line.startsWith("fileLength=") -> {
                                val metaFileLength = line.substringAfter("=").toLongOrNull() ?: 0L
                                Log.d("MultiThreadHttpDS", "loadCacheMeta: 元数据中的文件长度=$metaFileLength")
                            }
                            line.startsWith("segmentSize=") -> {
                                // Only a value from 2 MiB to 8 MiB inclusive replaces the current
                                // segment size. A value of 0, an unparsable value or an
                                // out-of-range value keeps it.
                                val segmentSizeValue = line.substringAfter("=").toIntOrNull() ?: 0
                                Log.d("MultiThreadHttpDS", "loadCacheMeta: 元数据中的段大小=$segmentSizeValue")
                                // 验证段大小的合理性
                                if (segmentSizeValue in 2097152..8388608) { // 2MB - 8MB
                                    // 恢复保存的段大小
                                    currentSegmentSize = segmentSizeValue
                                    Log.d("MultiThreadHttpDS", "loadCacheMeta: 恢复段大小为 $segmentSizeValue")
                                }
                            }
                            line.startsWith("cacheKey=") -> {
                                val metaCacheKey = line.substringAfter("=")
                                Log.d("MultiThreadHttpDS", "loadCacheMeta: 元数据中的缓存键=$metaCacheKey, 当前缓存键=$cacheKey")
                            }
                            inSegments && line.contains(",") -> {
                                val parts = line.split(",")
                                if (parts.size >= 4) {
                                    try {
                                        val index = parts[0].toInt()
                                        val fileName = parts[1]
                                        val start = parts[2].toLong()
                                        val end = parts[3].toLong()
                                        // Fields 4 and 5 are optional. A missing or unparsable
                                        // createTime becomes the current time, and isPlayed is
                                        // true only for the text "true" in any letter case.
                                        val createTime = parts.getOrNull(4)?.toLongOrNull() ?: System.currentTimeMillis()
                                        val isPlayed = parts.getOrNull(5)?.toBoolean() ?: false

                                        val file = File(cacheDir, fileName)
                                        // A size mismatch does not drop the segment. Its end
                                        // becomes start plus the real file length, e.g. start
                                        // 4194304, end 8388608 and a 1000000-byte file give an end
                                        // of 5194304.
                                        val expectedSize = end - start
                                        val actualSize = file.length()

                                        // 检查文件是否存在且不为空
                                        // 大小不匹配时不跳过段
                                        if (file.exists() && actualSize > 0) {
                                            // 即使大小不完全匹配，也尝试加载段
                                            val finalEnd = if (actualSize == expectedSize) {
                                                end
                                            } else {
                                                Log.d("MultiThreadHttpDS", "loadCacheMeta: 段 ${index} 大小不匹配但接受缓存: expected=${expectedSize}, actual=$actualSize, fileName=$fileName")
                                                // 使用实际文件大小作为结束位置，确保缓存可用
                                                start + actualSize
                                            }

                                            segmentCacheInfo[index] = SegmentCacheInfo(
                                                fileName,
                                                start,
                                                finalEnd,
                                                isComplete = true,
                                                createTime = createTime,
                                                lastAccessTime = System.currentTimeMillis(),
                                                isPlayed = isPlayed
                                            )
                                            cacheAccessOrder[index] = System.nanoTime()

                                            // 标记已播放的段
                                            if (isPlayed) {
                                                playedSegments[index] = true
                                            }
                                            loadedCount++
                                            Log.d("MultiThreadHttpDS", "loadCacheMeta: 成功加载段 $index, fileName=$fileName, size=$actualSize")
                                        } else {
                                            Log.w("MultiThreadHttpDS", "loadCacheMeta: 段 $index 的缓存文件${if (!file.exists()) "不存在" else "大小为0"}: $fileName")
                                            skipCount++
                                        }
                                    } catch (e: Exception) {
                                        Log.w("MultiThreadHttpDS", "loadCacheMeta: 解析行失败: $line, 错误: ${e.message}")
                                    }
                                }
                            }
                        }
                    }
                    Log.d("MultiThreadHttpDS", "loadCacheMeta: 加载完成 - 成功加载 $loadedCount 个段, 跳过 $skipCount 个段, 当前段大小=${currentSegmentSize / 1024 / 1024}MB, 缓存目录=${cacheDir?.absolutePath}")
                } else {
                    Log.d("MultiThreadHttpDS", "loadCacheMeta: 元数据文件不存在，cacheDir=${cacheDir?.absolutePath}")
                }
            } ?: run {
                Log.w("MultiThreadHttpDS", "loadCacheMeta: cacheMetaFile 为 null")
            }
        } catch (e: Exception) {
            Log.w("MultiThreadHttpDS", "加载缓存元数据失败: ${e.message}", e)
        }
    }

    // Total segments is fileLength / currentSegmentSize + 1. For example, 10485760 bytes at
    // 4194304 gives 3, and a length of 0 gives 1.
    private fun updateVideoCacheManager() {
        // 计算实际完成的段数量
        val completedSegments = segmentCacheInfo.count { it.value.isComplete }

        // 计算总段数（通过文件长度和段大小计算）
        val totalSegments = ((fileLength / currentSegmentSize).toInt()) + 1

        // 计算实际缓存大小（通过文件系统）
        val actualCacheSize = cacheDir?.let { calculateDirSize(it) } ?: 0L

        // 使用master_cache_key如果存在，否则使用视频URL的缓存键
        val recordCacheKey = masterCacheKey.takeIf { it.isNotEmpty() } ?: cacheKey
        // When masterCacheKey is set, this source's stats are recorded under the main video entry
        // instead of its own URL key.
        VideoCacheManager.updateCacheEntry(recordCacheKey, totalSegments, completedSegments, actualCacheSize)
    }

    /**
     * 设置HLS相关的影片信息（用于缓存管理）
     */
    fun setVideoInfo(name: String, source: String, episode: String) {
        this.videoName = name
        this.sourceName = source
        this.episodeName = episode
        Log.d("MultiThreadHttpDS", "设置影片信息: videoName=$name, sourceName=$source, episodeName=$episode")
    }

    /**
     * 设置主影片的缓存键
     */
    fun setMasterCacheKey(key: String) {
        this.masterCacheKey = key
        Log.d("MultiThreadHttpDS", "设置主影片缓存键: masterCacheKey=$key")
    }

    /**
     * 设置当前播放位置，用于智能清理
     */
    fun setCurrentPlaybackPosition(position: Long) {
        currentPosition = position
        // The index uses the current segment size, which loadCacheMeta may have changed. For
        // example, position 9000000 at 4194304 gives segment 2.
        currentSegmentIndex = (position / currentSegmentSize).toInt()

        // 标记当前段为已播放
        markSegmentAsPlayed(currentSegmentIndex)

        // 立即执行清理
        performSmartCleanup()
    }

    /**
     * 获取已播放的段数量
     */
    fun getPlayedSegmentCount(): Int {
        return playedSegments.size
    }

    /**
     * 获取缓存段统计信息
     */
    fun getSegmentStats(): SegmentStats {
        // totalSegments here counts known entries, not the length-based estimate sent to
        // VideoCacheManager.
        return SegmentStats(
            totalSegments = segmentCacheInfo.size,
            completedSegments = segmentCacheInfo.count { it.value.isComplete },
            playedSegments = playedSegments.size,
            currentSegment = currentSegmentIndex,
            cacheSize = cacheDir?.let { calculateDirSize(it) } ?: 0L
        )
    }
}
