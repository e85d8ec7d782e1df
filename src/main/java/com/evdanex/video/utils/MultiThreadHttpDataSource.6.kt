package com.evdanex.video.utils

import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

@OptIn(UnstableApi::class)
class MultiThreadHttpDataSource : BaseDataSource(true) {

    companion object {
        private const val TAG = "MultiThreadHttpDS"
        private const val CACHE_DIR_NAME = "http_video_cache_v2"
        private const val EXECUTOR_THREADS = 16  // ✅ HLS预取并发数
        
        private var globalCacheDir: File? = null
        
        private val okHttpClient: OkHttpClient by okHttpClientDelegate
        
        // ✅ 共享线程池：HLS预取用，守护线程、最高优先级
        private val sharedExecutor: ExecutorService by lazy {
            // A fixed pool of 16 threads is shared by every round, and extra tasks wait in its
            // queue. Daemon threads do not keep the JVM alive.
            Executors.newFixedThreadPool(EXECUTOR_THREADS) { runnable ->
                Thread(runnable, "HTTP-Multi-${System.nanoTime() % 10000}").apply {
                    isDaemon = true
                    priority = Thread.MAX_PRIORITY
                }
            }
        }
        
        /**
         * 初始化缓存目录（必须在App中调用）
         */
        fun initCacheDir(cacheDir: File) {
            globalCacheDir = File(cacheDir, CACHE_DIR_NAME).apply {
                if (!exists()) mkdirs()
            }
        }
        
        /**
         * 清理所有缓存
         */
        fun clearAllCache() {
            // This deletes the contents but keeps the cache directory itself. It does nothing
            // before initCacheDir has been called.
            globalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        }
        
        /**
         * 获取缓存大小
         */
        fun getCacheSize(): Long {
            // This returns 0 before initCacheDir has been called.
            val dir = globalCacheDir ?: return 0L
            return if (dir.exists()) calculateDirSize(dir) else 0L
        }
        
        private fun calculateDirSize(dir: File): Long {
            var size = 0L
            dir.listFiles()?.forEach { file ->
                size += if (file.isDirectory) calculateDirSize(file) else file.length()
            }
            return size
        }
        
        // ========== HLS滑窗预取 ==========

        // HLS playlist缓存：masterKey -> (playlistUrl, 顺序segments)
        private val hlsPlaylists = java.util.concurrent.ConcurrentHashMap<String, HlsPlaylistInfo>()
        private const val MAX_PLAYLISTS = 8

        /** 当前活跃的HLS master key */
        @Volatile
        private var hlsActiveMasterKey: String? = null

        /** HLS预取暂停标志 */
        @Volatile
        private var isHlsPreloadPaused = false

        // 预取轮按master key隔离；key=masterCacheKey
        private val hlsPrefetchRounds = ConcurrentHashMap<String, HlsPrefetchRound>()
        // 跨轮去重集合：同一个segmentUrl仅允许一个下载任务在途
        private val hlsActiveSegmentUrls = java.util.Collections.synchronizedSet(HashSet<String>())

        /** 设置HLS预取暂停 */
        fun setHlsPreloadPaused(paused: Boolean) {
            isHlsPreloadPaused = paused
            if (paused) {
                // 暂停时取消所有进行中的预取轮
                hlsPrefetchRounds.keys.toList().forEach { cancelHlsPrefetchRound(it) }
            }
        }

        /** 根据网络类型返回预取段数 */
        private fun getHlsPrefetchCount(): Int {
            return when (NetworkUtils.networkTypeFlow.value) {
                NetworkUtils.NetworkType.WIFI,
                NetworkUtils.NetworkType.ETHERNET,
                NetworkUtils.NetworkType.VPN -> 8
                NetworkUtils.NetworkType.MOBILE -> 3
                // 无网络返回0（不预取）
                NetworkUtils.NetworkType.NONE -> 0
            }
        }

        /** 存储media playlist的顺序段列表，以[masterCacheKey]为键。
         * 相对段URI以[playlistUrl]为基准解析。
         * 非media playlist（无#EXTINF）跳过存储。 */
        fun storeHlsPlaylist(masterCacheKey: String, playlistUrl: String, content: String) {
            try {
                // Only media playlists carry #EXTINF. A master playlist's lines are variant
                // playlist URIs, not segments.
                if (!content.contains("#EXTINF")) {
                    // master m3u8（无#EXTINF）跳过存储，
                    //   避免getFollowingSegments取到sub playlist URI产生无效预取请求
                    Log.d(TAG, "非media playlist（无#EXTINF），跳过存储: ${playlistUrl.take(60)}...")
                    return
                }
                val m3u8Url = URL(playlistUrl)
                val segments = mutableListOf<String>()
                // 以playlist URL为基准解析相对段URI
                content.lineSequence().forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
                    try {
                        val resolvedUri = URL(m3u8Url, trimmed).toString()
                        // A relative URI is resolved against the playlist URL. This check keeps
                        // only http and https results.
                        if (resolvedUri.startsWith("http")) {
                            segments.add(resolvedUri)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "解析段URI失败: $trimmed, ${e.message}")
                    }
                }
                if (segments.isEmpty()) {
                    Log.d(TAG, "playlist未解析到段URI，跳过存储: ${playlistUrl.take(60)}...")
                    return
                }
                // 达到上限时整体清空
                if (hlsPlaylists.size >= MAX_PLAYLISTS) {
                    // At the cap the whole map is cleared, not just the oldest entry. Every
                    // captured playlist is lost, including the active one.
                    hlsPlaylists.clear()
                    Log.d(TAG, "playlist缓存已达上限，清空重置")
                }
                hlsPlaylists[masterCacheKey] = HlsPlaylistInfo(playlistUrl, segments)
                Log.d(TAG, "已捕获media playlist: key=${masterCacheKey.take(8)}, 段数=${segments.size}, url=${playlistUrl.take(60)}...")
            } catch (e: Exception) {
                Log.w(TAG, "存储playlist失败: ${e.message}")
            }
        }

        /** 按当前段在playlist中的位置取顺序后N段 */
        fun getFollowingSegments(url: String, count: Int): List<String> {
            if (count <= 0) return emptyList()
            // The first playlist that contains the URL wins. ConcurrentHashMap iteration order is
            // not defined, so a URL shared by two playlists may resolve to either one.
            for (info in hlsPlaylists.values) {
                val idx = indexOfHlsSegment(info.segments, url)
                if (idx >= 0) {
                    // 按播放位置顺序取后N段
                    val endExclusive = minOf(idx + 1 + count, info.segments.size)
                    return if (idx + 1 < endExclusive) info.segments.subList(idx + 1, endExclusive).toList() else emptyList()
                }
            }
            return emptyList()
        }

        /** 在playlist段列表中查找当前segment的索引：优先精确匹配，其次去query匹配 */
        private fun indexOfHlsSegment(segments: List<String>, currentUrl: String): Int {
            val exact = segments.indexOf(currentUrl)
            if (exact >= 0) return exact
            val targetBase = currentUrl.substringBefore('?')
            // This falls back to comparing URLs without their query, so a segment still matches
            // when only its query parameters differ from the stored URL.
            return segments.indexOfFirst { it.substringBefore('?') == targetBase }
        }

        /** 启动一轮HLS滑窗预取（切换视频时先取消旧轮） */
        fun startHlsPrefetchRound(masterCacheKey: String, currentUrl: String, cacheDir: File, prefetchCount: Int) {
            if (masterCacheKey.isEmpty()) return  // 无master key时不预取
            if (prefetchCount <= 0) return        // 段数无效时不预取
            try {
                // 磁盘空间检查
                val hasSpace = NetworkUtils.hasEnoughDiskSpace(cacheDir)
                // The disk check overwrites the pause flag on every round, so a round with enough
                // space also clears a pause set earlier through setHlsPreloadPaused.
                isHlsPreloadPaused = !hasSpace
                if (!hasSpace) {
                    Log.w(TAG, "磁盘空间不足，HLS预取暂停")
                    return
                }

                val newKey = masterCacheKey

                // 切换视频时取消旧轮的预取任务
                if (hlsActiveMasterKey != null && hlsActiveMasterKey != newKey) {
                    cancelHlsPrefetchRound(hlsActiveMasterKey!!)
                }
                hlsActiveMasterKey = newKey

                val followingSegments = getFollowingSegments(currentUrl, prefetchCount)
                if (followingSegments.isEmpty()) {
                    Log.d(TAG, "无后续段可预取（playlist未捕获或当前段不在列表中）: ${currentUrl.take(60)}...")
                    return
                }

                val newSegmentSet = followingSegments.toSet()
                val round = hlsPrefetchRounds.getOrPut(newKey) { HlsPrefetchRound() }

                // 舍弃超出预取窗口的旧任务
                round.tasks.entries.removeAll { (s, future) ->
                    if (s !in newSegmentSet) {
                        future.cancel(true)
                        Log.d(TAG, "取消超出预取窗口的任务: ${s.take(60)}...")
                        true
                    } else {
                        false
                    }
                }

                // 提交后续段预取任务
                var newTasks = 0
                for (segment in followingSegments) {
                    // Submission stops once this round has been cancelled concurrently.
                    if (round.cancelled.get()) break
                    if (round.tasks.containsKey(segment)) continue
                    val cacheKey = VideoCacheManager.generateCacheKey(segment)
                    val cacheFile = File(cacheDir, "hls_${cacheKey.take(16)}.cache")
                    // A cache file that exists but is empty does not count as cached, so the
                    // segment is fetched again.
                    if (cacheFile.exists() && cacheFile.length() > 0) continue
                    // The add is the cross-round dedupe: it fails while any round still has this
                    // segment URL in flight, so one segment is never downloaded twice at once.
                    if (!hlsActiveSegmentUrls.add(segment)) continue  // 已有活动任务
                    Log.d(TAG, "提交HLS预取任务: ${segment.take(60)}...")
                    // 使用共享线程池执行预取
                    val future = sharedExecutor.submit {
                        try {
                            downloadHlsSegmentWithRetry(segment, cacheFile, round)
                        } finally {
                            hlsActiveSegmentUrls.remove(segment)
                            round.tasks.remove(segment)
                        }
                    }
                    round.tasks[segment] = future
                    newTasks++
                }

                Log.d(TAG, "HLS预取轮更新: 后续${followingSegments.size}段, 新提交${newTasks}个, 在途${round.tasks.size}个, key=${newKey.take(8)}")
            } catch (e: Exception) {
                Log.w(TAG, "启动HLS预取轮失败: ${e.message}")
            }
        }

        /** 取消指定master的整轮预取（切换视频时调用） */
        private fun cancelHlsPrefetchRound(masterCacheKey: String) {
            // The round is removed from the map before its tasks are cancelled, so the next
            // getOrPut for this key builds a fresh, uncancelled round.
            val round = hlsPrefetchRounds.remove(masterCacheKey) ?: return
            round.cancelled.set(true)
            round.tasks.values.forEach { future ->
                try { future.cancel(true) } catch (e: Exception) { /* ignore */ }
            }
            Log.d(TAG, "已取消HLS预取轮: key=${masterCacheKey.take(8)}, 任务数=${round.tasks.size}")
        }
    }

    /** ✅ 分段预取轮：将 master key 关联的预取任务按轮隔离，切换视频时整轮取消 */
    class HlsPrefetchRound {
        val cancelled = AtomicBoolean(false)
        val tasks = ConcurrentHashMap<String, Future<*>>()
    }

    /**
     * 结构化缓存统计
     */
    data class CacheStats(
        var cacheHits: Long = 0,
        var cacheMisses: Long = 0,
        var bytesReadFromCache: Long = 0,
        var bytesDownloaded: Long = 0,
        var totalReadTime: Long = 0,
        var readCount: Int = 0,
        var downloadErrors: Int = 0,
        var cleanupCount: Int = 0
    ) {
        // 缓存命中率
        val hitRate: Float
            get() = if (cacheMisses + cacheHits > 0) {
                // Example: 3 hits and 1 miss give 0.75.
                cacheHits.toFloat() / (cacheMisses + cacheHits)
            } else {
                0f
            }

        // 平均读取耗时
        val averageReadTimeMs: Long
            get() = if (readCount > 0) {
                // This is integer division, so 7 ms over 2 reads gives 3.
                totalReadTime / readCount
            } else {
                0L
            }

        fun recordCacheHit(bytes: Int) {
            cacheHits++
            bytesReadFromCache += bytes
        }

        fun recordCacheMiss(bytes: Int) {
            cacheMisses++
            bytesDownloaded += bytes
        }
    }

    /**
     * 缓存统计回调接口
     */
    interface CacheStatsCallback {
        /**
         * 缓存统计已更新
         */
        fun onCacheStatsUpdated(stats: CacheStats)

        /**
         * 下载速度已更新
         */
        fun onDownloadSpeedUpdated(speedMbps: Double)

        /**
         * 缓存事件发生
         * @param event 事件类型
         * @param message 详细信息
         */
        fun onCacheEvent(event: String, message: String)
    }
    
    private var url: URL? = null
}
