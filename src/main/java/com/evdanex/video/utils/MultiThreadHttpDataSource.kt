/*
 * Streams HTTP video for a Media3 player while writing it to disk, so the same bytes can be read
 * back later. Ordinary files of at least 5 MB with a known length are cut into fixed-size byte
 * segments. The segment under the read position is loaded synchronously, and later segments are
 * fetched on a shared thread pool and listed in an index that is saved to a cache.meta file. HLS
 * segment URLs are cached as one file each. The file comes from a companion-level prefetch round,
 * from a parallel range download, or from a single stream that is copied to disk as it is read.
 * Playlist bytes read through the source are parsed on close into a shared map, which later opens
 * use to choose the segments to prefetch. The companion holds state for all instances: the HTTP
 * client, the thread pool, playlists, rounds and the set of URLs being fetched.
 */
package com.evdanex.video.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URL
import java.security.MessageDigest
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request


/**
 * Instance fields are written by the player's read calls and also by prefetch tasks on the shared
 * pool, so the index maps are ConcurrentHashMaps. The constructor argument is not used by any
 * shown code, and isNetwork is passed as true to BaseDataSource.
 */
@OptIn(UnstableApi::class)
class MultiThreadHttpDataSource(
    context: Context? = null
) : BaseDataSource(/* isNetwork = */ true) {

    // HLS 预取轮次：可整体取消，并记录本轮提交的预取任务（分片 URL -> Future）
    class HlsPrefetchRound {
        /**
         * Set once by cancelHlsPrefetchRound and never reset. Download loops and the submit loop
         * stop when they see it, so a cancelled round is dropped and getOrPut later builds a new
         * one.
         */
        val cancelled = java.util.concurrent.atomic.AtomicBoolean(false)
        /**
         * Keyed by segment URL. A task removes its own entry in its finally block or in done().
         * Window trimming, cancelHlsPrefetchTask and round cancellation also drop or cancel
         * entries.
         */
        val tasks = ConcurrentHashMap<String, java.util.concurrent.Future<*>>()
    }

    /**
     * Everything in the companion is shared by every instance in the process: client, pool,
     * playlist map, prefetch rounds and the set of URLs being fetched.
     */
    companion object {
        private const val TAG = "MultiThreadHttpDS"

        // 多线程配置
        private const val THREAD_COUNT = 16
        /**
         * Byte size of one on-disk segment of an ordinary file; calculateSegmentSize and
         * adjustSegmentSizeIfNeeded pick values from this range.
         */
        private const val DEFAULT_SEGMENT_SIZE = 4 * 1024 * 1024  // 默认4MB
        /**
         * The smallest segment size; loadCacheMeta also uses 2,097,152 as the lower bound when it
         * restores a saved size.
         */
        private const val MIN_SEGMENT_SIZE = 2 * 1024 * 1024       // 最小2MB
        /**
         * The largest segment size; 8,388,608 is also the upper bound loadCacheMeta accepts when
         * it restores a saved size.
         */
        private const val MAX_SEGMENT_SIZE = 8 * 1024 * 1024       // 最大8MB
        private const val MAX_RETRY_COUNT = 3
        /**
         * open compares the HEAD Content-Length with this. For example, a 4 MB file is read over a
         * single stream and a 6 MB file goes down the segmented path.
         */
        private const val MULTI_THREAD_MIN_SIZE = 5 * 1024 * 1024L // 5MB以上使用多线程

        // HLS分片配置
        private const val HLS_PARALLEL_MIN_SIZE = 2 * 1024 * 1024L // 2MB
        private const val HLS_PARALLEL_TIMEOUT = 30000L             // HLS分片并行下载超时30秒
        private const val HLS_PREFETCH_WAIT_TIMEOUT = 10000L        // 等待预取超时10秒

        // 网速阈值
        private const val HIGH_SPEED_THRESHOLD = 10.0    // 高速网络
        private const val LOW_SPEED_THRESHOLD = 2.0       // 低速网络

        // 超时配置
        private const val SEGMENT_WAIT_TIMEOUT = 5000L    // 切片等待超时5秒

        // 读取配置
        private const val READ_BUFFER_SIZE = 1024 * 1024  // 1MB读取缓冲区

        // 连接超时配置
        private const val CONNECT_TIMEOUT = 10L           // 连接超时秒
        /**
         * Seconds, passed to the shared OkHttp client as its connect and read timeouts.
         */
        private const val READ_TIMEOUT = 30L              // 读取超时秒

        // User-Agent
        private const val HTTP_USER_AGENT =
            "EvdaNex-App/1.0 (Android; MultiThreadHttpDataSource)"

        // 全局缓存目录
        private var globalCacheDir: File? = null

        /**
         * Master key of the most recent prefetch round. When a round starts for a different key,
         * the round stored under this key is cancelled first.
         */
        @Volatile
        private var hlsActiveMasterKey: String? = null

        /**
         * Written by setHlsPreloadPaused, by the disk check in startHlsPrefetchRound and by
         * performSmartCleanup. Volatile, because these writers run on different threads.
         */
        @Volatile
        private var isHlsPreloadPaused: Boolean = false

        // 全局共享的 OkHttp 客户端（所有实例共享）
        private val okHttpClient: OkHttpClient by lazy {
            // One lazily built client is used by every request in this file. The pool keeps up to
            // THREAD_COUNT idle connections for five minutes, and redirects and connection retries
            // are handled inside OkHttp.
            OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(THREAD_COUNT, 5L, TimeUnit.MINUTES))
                .dispatcher(Dispatcher().apply {
                    // Dispatcher limits govern calls queued with enqueue. Every call here uses
                    // execute() on the calling thread, so concurrency follows the threads making
                    // the calls.
                    maxRequests = 40
                    maxRequestsPerHost = THREAD_COUNT
                })
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
        }

        // 全局共享的线程池（所有实例共享）
        private val sharedExecutor: java.util.concurrent.ExecutorService by lazy {
            // Sixteen threads shared by segment prefetch, HLS prefetch rounds, parallel range
            // chunks and the task that starts a round. A job waits in the executor queue whenever
            // all sixteen threads are busy.
            java.util.concurrent.Executors.newFixedThreadPool(THREAD_COUNT) { r ->
                Thread(r, "HTTP-Multi-${System.nanoTime() % 10000}").apply {
                    // Daemon threads do not keep the process alive on their own.
                    isDaemon = true
                    priority = Thread.MAX_PRIORITY
                }
            }
        }

        // 全局活动DataSource计数（用于调试）
        private val activeDataSourceCount = java.util.concurrent.atomic.AtomicInteger(0)

        // 实例计数器（用于生成唯一的网络监听器key）
        private val instanceCounter = java.util.concurrent.atomic.AtomicInteger(0)

        // HLS 播放列表缓存
        private val hlsPlaylists = ConcurrentHashMap<String, HlsPlaylistInfo>()

        /**
         * One prefetch round per master key. The URL set declared next works as a claim: add()
         * returns false when a prefetch task or another instance already owns that segment URL.
         */
        private val hlsPrefetchRounds = ConcurrentHashMap<String, HlsPrefetchRound>()

        // 正在被播放器下载的 HLS 分片 URL 集合
        private val hlsActiveSegmentUrls =
            java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        // HLS 播放列表最大条目数
        private const val HLS_PLAYLIST_MAX_ENTRIES = 8

        /**
         * Subdirectory created under the directory passed to initCacheDir. open creates a
         * directory per master key or URL key inside it.
         */
        private const val CACHE_DIR_NAME = "http_video_cache_v2"

        private const val EXECUTOR_THREADS = 16  // ✅ HLS预取并发数

        
        /**
         * 初始化缓存目录（必须在App中调用）
         */
        fun initCacheDir(cacheDir: File) {
            // The documentation above says the app must call this. open builds every cache
            // directory under globalCacheDir, and the result of mkdirs is not checked.
            globalCacheDir = File(cacheDir, CACHE_DIR_NAME).apply {
                if (!exists()) mkdirs()
            }
        }

        
        /**
         * 清理所有缓存
         */
        fun clearAllCache() {
            // Deletes each child of the cache root recursively but keeps the root itself. Nothing
            // happens if initCacheDir was never called.
            globalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        }

        
        /**
         * 获取缓存大小
         */
        fun getCacheSize(): Long {
            // Returns 0 when the cache root is not set or is missing; otherwise it sums every file
            // under the root.
            val dir = globalCacheDir ?: return 0L
            return if (dir.exists()) calculateDirSize(dir) else 0L
        }

        
        /**
         * Recursive sum of file lengths. A null from listFiles (I/O error, or not a directory)
         * counts as an empty directory.
         */
        private fun calculateDirSize(dir: File): Long {
            var size = 0L
            dir.listFiles()?.forEach { file ->
                size += if (file.isDirectory) calculateDirSize(file) else file.length()
            }
            return size
        }

        /**
         * Capacity of hlsPlaylists; storeHlsPlaylist clears the whole map once it holds this many
         * entries.
         */
        private const val MAX_PLAYLISTS = 8

        /** 设置HLS预取暂停 */
        fun setHlsPreloadPaused(paused: Boolean) {
            // Pausing cancels every round now in the map. Unpausing starts nothing; a new round
            // starts only with the next segment open.
            isHlsPreloadPaused = paused
            if (paused) {
                // 暂停时取消所有进行中的预取轮
                hlsPrefetchRounds.keys.toList().forEach { cancelHlsPrefetchRound(it) }
            }
        }

        /** 根据网络类型返回预取段数 */
        private fun getHlsPrefetchCount(): Int {
            // Reads the current value of NetworkUtils.networkTypeFlow. The when expression has no
            // else branch, so it names every NetworkType value. Returning 0 stops
            // triggerHlsPrefetchAsync from submitting anything.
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
            // The whole body runs inside one try, so a malformed playlist URL or any other failure
            // is only logged and nothing is stored.
            try {
                // Only media playlists list #EXTINF durations; a master playlist's URI lines are
                // variant playlists, not segments.
                if (!content.contains("#EXTINF")) {
                    // master m3u8（无#EXTINF）跳过存储，
                    //   避免getFollowingSegments取到sub playlist URI产生无效预取请求
                    Log.d(TAG, "非media playlist（无#EXTINF），跳过存储: ${playlistUrl.take(60)}...")
                    return
                }
                // Base URL for resolution. A malformed playlistUrl throws here and is caught by
                // the outer handler.
                val m3u8Url = URL(playlistUrl)
                val segments = mutableListOf<String>()
                // 以playlist URL为基准解析相对段URI
                content.lineSequence().forEach { line ->
                    val trimmed = line.trim()
                    // Blank lines and every tag line are dropped, so URIs inside tag attributes
                    // are ignored; only the plain URI lines remain, in playlist order.
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
                    try {
                        // Resolved against the playlist URL. For example, a playlist at
                        // /a/b/index.m3u8 with the line seg1.ts gives /a/b/seg1.ts on the same
                        // host, and the line /x/seg.ts gives /x/seg.ts.
                        val resolvedUri = URL(m3u8Url, trimmed).toString()
                        // Keeps both http and https results; any other scheme is skipped without a
                        // log.
                        if (resolvedUri.startsWith("http")) {
                            segments.add(resolvedUri)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "解析段URI失败: $trimmed, ${e.message}")
                    }
                }
                // Nothing to store if every URI line failed to resolve or was not http(s).
                if (segments.isEmpty()) {
                    Log.d(TAG, "playlist未解析到段URI，跳过存储: ${playlistUrl.take(60)}...")
                    return
                }
                // 达到上限时整体清空
                if (hlsPlaylists.size >= MAX_PLAYLISTS) {
                    hlsPlaylists.clear()
                    Log.d(TAG, "playlist缓存已达上限，清空重置")
                }
                // A later playlist for the same master key replaces the earlier one, so after a
                // variant switch only the newest variant's segment list is searched.
                hlsPlaylists[masterCacheKey] = HlsPlaylistInfo(playlistUrl, segments)
                Log.d(TAG, "已捕获media playlist: key=${masterCacheKey.take(8)}, 段数=${segments.size}, url=${playlistUrl.take(60)}...")
            } catch (e: Exception) {
                Log.w(TAG, "存储playlist失败: ${e.message}")
            }
        }

        /** 按当前段在playlist中的位置取顺序后N段 */
        fun getFollowingSegments(url: String, count: Int): List<String> {
            // Searches every stored playlist, and the first one containing the URL wins. For
            // example, with segments s0..s9 and count 3: s3 gives s4,s5,s6; s8 gives only s9; s9
            // gives an empty list.
            if (count <= 0) return emptyList()
            for (info in hlsPlaylists.values) {
                val idx = indexOfHlsSegment(info.segments, url)
                if (idx >= 0) {
                    // 按播放位置顺序取后N段
                    val endExclusive = minOf(idx + 1 + count, info.segments.size)
                    // toList copies the sublist, so callers do not depend on the stored list.
                    return if (idx + 1 < endExclusive) info.segments.subList(idx + 1, endExclusive).toList() else emptyList()
                }
            }
            return emptyList()
        }

        /** 在playlist段列表中查找当前segment的索引：优先精确匹配，其次去query匹配 */
        private fun indexOfHlsSegment(segments: List<String>, currentUrl: String): Int {
            // An exact match is tried first. The fallback compares the URLs without their query
            // strings, so a segment requested with different query parameters still maps to its
            // playlist position.
            val exact = segments.indexOf(currentUrl)
            if (exact >= 0) return exact
            val targetBase = currentUrl.substringBefore('?')
            return segments.indexOfFirst { it.substringBefore('?') == targetBase }
        }

        /** 启动一轮HLS滑窗预取（切换视频时先取消旧轮） */
        fun startHlsPrefetchRound(masterCacheKey: String, currentUrl: String, cacheDir: File, prefetchCount: Int) {
            // Runs on a sharedExecutor thread, started by triggerHlsPrefetchAsync. Without a
            // master key there is no playlist entry to look up.
            if (masterCacheKey.isEmpty()) return  // 无master key时不预取
            if (prefetchCount <= 0) return        // 段数无效时不预取
            try {
                // 磁盘空间检查
                val hasSpace = NetworkUtils.hasEnoughDiskSpace(cacheDir)
                // A passing disk check also clears any pause set earlier by setHlsPreloadPaused or
                // performSmartCleanup, because the flag is overwritten with the check's result.
                isHlsPreloadPaused = !hasSpace
                if (!hasSpace) {
                    Log.w(TAG, "磁盘空间不足，HLS预取暂停")
                    return
                }

                val newKey = masterCacheKey

                // 切换视频时取消旧轮的预取任务
                if (hlsActiveMasterKey != null && hlsActiveMasterKey != newKey) {
                    // A different master key means a different title. Its whole round is
                    // cancelled, which interrupts its running downloads.
                    cancelHlsPrefetchRound(hlsActiveMasterKey!!)
                }
                // Set before the following-segment lookup, so the key still becomes current even
                // when that lookup comes back empty below.
                hlsActiveMasterKey = newKey

                // Empty when no captured playlist contains currentUrl, or when the segment is the
                // last one.
                val followingSegments = getFollowingSegments(currentUrl, prefetchCount)
                if (followingSegments.isEmpty()) {
                    Log.d(TAG, "无后续段可预取（playlist未捕获或当前段不在列表中）: ${currentUrl.take(60)}...")
                    return
                }

                // The current window as a set, used to trim tasks that are no longer in it.
                val newSegmentSet = followingSegments.toSet()
                // Reuses the live round for this key, so tasks already running for segments still
                // in the window are kept.
                val round = hlsPrefetchRounds.getOrPut(newKey) { HlsPrefetchRound() }

                // 舍弃超出预取窗口的旧任务
                round.tasks.entries.removeAll { (s, future) ->
                    if (s !in newSegmentSet) {
                        // For example, with a window of 8: the window was s4..s11, and opening s6
                        // makes it s7..s14. Tasks for s4, s5 and s6 are cancelled with
                        // interruption, while s7..s11 keep running.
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
                    // Another thread may cancel this round while segments are still being
                    // submitted.
                    if (round.cancelled.get()) break
                    // Already queued or running in this round.
                    if (round.tasks.containsKey(segment)) continue
                    // Same key function and file name that open uses (hls_ plus the first 16
                    // characters of the key), in the same master-key directory, so a file finished
                    // here is found by a later open.
                    val cacheKey = VideoCacheManager.generateCacheKey(segment)
                    val cacheFile = File(cacheDir, "hls_${cacheKey.take(16)}.cache")
                    if (cacheFile.exists() && cacheFile.length() > 0) continue
                    // Claims the URL. If a player instance or another round already holds it, no
                    // second download starts.
                    if (!hlsActiveSegmentUrls.add(segment)) continue  // 已有活动任务
                    Log.d(TAG, "提交HLS预取任务: ${segment.take(60)}...")
                    // 使用共享线程池执行预取
                    val started = AtomicBoolean(false)
                    // The body's finally block releases the claim and the task entry whether the
                    // download succeeds, fails or is interrupted.
                    val future = object : java.util.concurrent.FutureTask<Unit>(Callable {
                        started.set(true)
                        try {
                            downloadHlsSegmentWithRetry(segment, cacheFile, round)
                        } finally {
                            hlsActiveSegmentUrls.remove(segment)
                            round.tasks.remove(segment)
                        }
                        Unit
                    }) {
                        // A task cancelled before it ran never reaches the finally above.
                        override fun done() {
                            // done() also runs after normal completion and after cancellation of a
                            // running task. In those cases the finally block has already released
                            // everything, and the removals here are idempotent anyway.
                            if (isCancelled && !started.get()) {
                                hlsActiveSegmentUrls.remove(segment)
                                round.tasks.remove(segment)
                            }
                        }
                    }
                    // execute runs the FutureTask directly on the pool, and the future is stored
                    // so the window trimming and cancellation can reach it.
                    sharedExecutor.execute(future)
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
            // Removed from the map first, so a later start for this key builds a fresh round
            // instead of reusing the cancelled one.
            val round = hlsPrefetchRounds.remove(masterCacheKey) ?: return
            // Checked before every 64 KB read in downloadHlsSegmentToCache, so running downloads
            // stop even without interruption.
            round.cancelled.set(true)
            // cancel(true) interrupts running tasks; tasks still queued are cancelled before they
            // start, and their done() releases their claims.
            round.tasks.values.forEach { future ->
                try { future.cancel(true) } catch (e: Exception) { /* ignore */ }
            }
            Log.d(TAG, "已取消HLS预取轮: key=${masterCacheKey.take(8)}, 任务数=${round.tasks.size}")
        }
    
        /**
         * repeat(MAX_RETRIES) means 2 attempts in total, not 2 retries after the first.
         */
        private const val MAX_RETRIES = 2

        /**
         * 根据URL取消所有轮次中对应的HLS预取任务
         */
        private fun cancelHlsPrefetchTask(urlString: String) {
            // Cancels the URL's task in every round. The claim in hlsActiveSegmentUrls is released
            // by the task itself, or by the caller.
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
            // Waits only when some prefetch task or instance holds the claim; otherwise the caller
            // downloads at once.
            if (!hlsActiveSegmentUrls.contains(urlString)) return false

            Log.d("MultiThreadHttpDS", "当前段正在预取中，等待完成: ${urlString.take(60)}...")
            // Upper bound on the wait, in milliseconds.
            val timeout = 10000L
            val end = System.currentTimeMillis() + timeout
            while (System.currentTimeMillis() < end) {
                // 每 50ms 轮询检查缓存——预取完成后下一次轮询即命中
                if (cacheFile.exists() && cacheFile.length() > 0) return true
                // The claim was released without a file appearing, because the download failed or
                // was cancelled, so waiting longer cannot help.
                if (!hlsActiveSegmentUrls.contains(urlString)) break  // 预取已结束
                // If the player thread is interrupted, InterruptedException leaves this method and
                // open.
                Thread.sleep(50)
            }

            // 超时（10秒）— 取消预取任务，最多再等3秒让其退出
            if (cacheFile.exists() && cacheFile.length() > 0) return true
            // The segment can still appear between the last poll and this point, so the file is
            // checked once more just before this.
            Log.w("MultiThreadHttpDS", "等待在途预取超时(${timeout}ms)，取消并接管: ${urlString.take(60)}...")
            // Cancels the stuck prefetch so it stops competing with the caller's own download.
            cancelHlsPrefetchTask(urlString)
            val cancelWindowEnd = System.currentTimeMillis() + 3000
            // Gives the cancelled task up to 3 seconds to release its claim on its own.
            while (hlsActiveSegmentUrls.contains(urlString) && System.currentTimeMillis() < cancelWindowEnd) {
                Thread.sleep(50)
            }
            // 取消了预取任务，不会再等了——直接移除 active 标记
            hlsActiveSegmentUrls.remove(urlString)
            // The claim was removed just before this, whatever the task did. The caller in open
            // then tries to claim the URL itself.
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
            // repeat's lambda is inline, so return exits this method. For example, if both
            // attempts fail, one retry line and then the final warning are logged.
            repeat(MAX_RETRIES) { attempt ->
                if (round.cancelled.get()) return false

                // Passing round.cancelled lets a round cancellation stop the transfer between
                // reads.
                val success = downloadHlsSegmentToCache(urlString, cacheFile, round.cancelled)
                if (success) return true

                // The retry message appears only when another attempt follows.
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
            // The temp file sits next to the cache file, so renameTo stays within one directory.
            val tmpFile = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
            try {
                val request = Request.Builder()
                    .url(urlString)
                    .header("User-Agent", "ExampleApp/1.0 (Android; MultiThreadHttpDataSource)")
                    .header("Accept-Encoding", "identity")
                    .build()

                val client = okHttpClient

                // use closes the response, and with it the connection, on every return path in the
                // block.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w("MultiThreadHttpDS", "HLS段预取响应失败: code=${response.code}, url=${urlString.take(60)}...")
                        // Deleting the temp file keeps a failed request from leaving a file
                        // behind; the same is done on each early return below.
                        tmpFile.delete()
                        return false
                    }
                    // No body means nothing to cache.
                    val body = response.body ?: run {
                        tmpFile.delete()
                        return false
                    }
                    // Any existing temp file is truncated, so each attempt starts from byte 0.
                    FileOutputStream(tmpFile).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(65536)
                            var bytesRead: Int
                            while (true) {
                                // Checked before every read of up to 64 KB. A read blocked on the
                                // network still waits up to the client's 30-second read timeout.
                                if (cancelled?.get() == true ||
                                    Thread.currentThread().isInterrupted
                                ) {
                                    Log.d("MultiThreadHttpDS", "HLS段预取已取消，中止下载: ${urlString.take(60)}...")
                                    tmpFile.delete()
                                    return false
                                }
                                bytesRead = input.read(buffer)
                                // -1 marks the end of the body; the loop reads until the server
                                // closes it, with no expected length.
                                if (bytesRead < 0) break
                                output.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                }

                // A zero-byte body is treated as a failure, so an empty file never becomes a cache
                // hit.
                if (tmpFile.length() <= 0) {
                    tmpFile.delete()
                    return false
                }
                // 取消场景：下载完成后被取消，清理临时文件
                if (cancelled?.get() == true) {
                    // A cancellation that lands after the last read still discards the file.
                    tmpFile.delete()
                    return false
                }

                // Publishing by rename means readers never see a partial file under the cache
                // name.
                if (!tmpFile.renameTo(cacheFile)) {
                    // 同批次预取可能已写入同名HLS段文件，视为竞争成功并清理临时文件。
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        // Another writer already published the segment; its file is kept.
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
                // The finally block below also deletes the temp file, after a successful rename
                // too, when the temp no longer exists.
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
                okHttpClient.newCall(request).execute().use { response ->
                    if (response.code == 206) {
                        val contentRange = response.header("Content-Range") ?: ""
                        // A missing header becomes an empty string, which toLongOrNull turns into
                        // -1.
                        contentRange.substringAfterLast("/").toLongOrNull() ?: -1L
                    } else {
                        // A 200 or any other code means the range was not honored; use closes the
                        // response without reading the body.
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
            // Called from open on the player thread, which blocks until every chunk finishes,
            // fails or runs out of time.
            val startTime = System.currentTimeMillis()

            val totalSize = probeHlsSegmentSize(urlString)

            // Below 2,097,152 bytes, or when the size is unknown (-1), the caller falls back to
            // one connection.
            if (totalSize < 2 * 1024 * 1024L) {
                // 大小未知或小于 2MB → 不分片
                Log.d("MultiThreadHttpDS", "HLS段大小${if (totalSize >= 0) "${totalSize}B" else "未知或源站不支持Range"}，" +
                    "不启用分片并行下载")
                return false
            }

            // 按大小决定分片数
            val chunkCount = if (totalSize >= 8 * 1024 * 1024) 8 else if (totalSize >= 4 * 1024 * 1024) 6 else 4
            // Chunk count: 8 at 8 MB and above, 6 at 4 MB and above, otherwise 4.
            Log.d("MultiThreadHttpDS", "HLS段分片并行下载: 大小=${totalSize / 1024}KB, 分片数=$chunkCount, url=${urlString.take(60)}...")

            // 分配分片任务，在共享线程池中并行下载
            val tmpFile = File(cacheFile.parentFile, "${cacheFile.name}.dl.tmp")
            // Chunks write at their own offsets, so an old temp file would keep stale bytes where
            // a chunk is short. A fresh file avoids that. The .dl.tmp name differs from the .tmp
            // that single-connection downloads use.
            tmpFile.delete()
            val futures = ArrayList<Future<Boolean>>()

            // Integer division, so the last chunk takes the remainder. For example, 5,000,000
            // bytes gives 6 chunks of 833,333; chunk 5 runs from 4,166,665 to 4,999,999, which is
            // 833,335 bytes.
            val chunkSize = totalSize / chunkCount
            try {
                for (i in 0 until chunkCount) {
                    val start = i * chunkSize
                    // Ends are inclusive, as in HTTP Range, so each chunk's end is one below the
                    // next chunk's start.
                    val end = if (i == chunkCount - 1) totalSize - 1 else start + chunkSize - 1
                    // Each chunk opens its own RandomAccessFile on the shared temp file, and the
                    // byte ranges do not overlap.
                    futures.add(sharedExecutor.submit(Callable {
                        downloadHlsRange(urlString, tmpFile, start, end)
                    }))
                }

                // 等待所有分片完成（总超时预算，防单段卡死阻塞）
                val totalTimeoutMs = 30000L
                // One 30-second budget for all chunks, not 30 seconds each. If the first chunk
                // takes 20 seconds, the rest must finish within the remaining 10.
                val deadline = System.currentTimeMillis() + totalTimeoutMs
                for (future in futures) {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) throw TimeoutException("分片并行下载总超时(${totalTimeoutMs}ms)")
                    // A chunk returning false (not 206, short body or interrupted) fails the whole
                    // segment. An ExecutionException or TimeoutException from get lands in the
                    // same catch.
                    if (!future.get(remaining, TimeUnit.MILLISECONDS)) {
                        throw Exception("分片下载不完整")
                    }
                }

                // 校验大小
                if (tmpFile.length() != totalSize) {
                    // The last guard before publishing: the file must be exactly totalSize bytes.
                    throw Exception("分片下载大小不符: ${tmpFile.length()} != $totalSize")
                }

                // 下载完成后重命名到缓存目录
                if (!tmpFile.renameTo(cacheFile)) {
                    // 重命名失败可能目标文件已存在且非空（其他预取任务已完成）
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        tmpFile.delete()
                        // Another writer published the segment first; its file is used.
                        return true
                    }
                    throw Exception("重命名缓存文件失败: ${cacheFile.absolutePath}")
                }

                val elapsed = System.currentTimeMillis() - startTime
                Log.d("MultiThreadHttpDS", "HLS段分片并行下载完成: ${cacheFile.name}, 大小=${totalSize / 1024}KB, " +
                    "分片=$chunkCount, 用时${elapsed}ms")
                // The finally block still runs. The temp file was renamed away, so its delete does
                // nothing.
                return true

            } catch (e: Exception) {
                Log.w("MultiThreadHttpDS", "HLS段分片并行下载失败，回退单连接: ${urlString.take(60)}..., ${e.message}")

                // 失败：取消所有未完成任务
                futures.forEach {
                    try {
                        // Interrupts running chunks; downloadHlsRange checks the interrupt flag
                        // between reads.
                        it.cancel(true)
                    } catch (ignored: Exception) {
                    }
                }
                // The caller in open then falls back to a single stream.
                return false
            } finally {
                // 删除临时文件（不论成功失败——成功时已 rename，失败时需清理半成品）
                tmpFile.delete()
            }
        }
    
        /**
         * HLS 分片专用下载方法
         *
         * 使用 raw URL String（不经 Uri 编码），同时不重写 Host 头。
         */
        private fun downloadHlsRange(urlString: String, targetFile: File, start: Long, end: Long): Boolean {
            // Writes the inclusive range [start, end] of the URL into targetFile at offset start.
            // Returns true only if exactly end - start + 1 bytes arrived.
            return try {
                val request = Request.Builder()
                    .url(urlString)
                    .header("Range", "bytes=$start-$end")
                    .header("User-Agent", "EvdaNex-App/1.0 (Android; MultiThreadHttpDataSource)")
                    .header("Accept-Encoding", "identity")
                    .build()

                val response = okHttpClient.newCall(request).execute()
                response.use {
                    // Only 206 is accepted; a 200 would carry the whole body starting at byte 0,
                    // not this range.
                    if (it.code == 206) {
                        val body = it.body ?: return false
                        RandomAccessFile(targetFile, "rw").use { raf ->
                            raf.seek(start)
                            val buffer = ByteArray(64 * 1024)
                            var bytesRead: Int
                            // Counts absolute file positions, not bytes read. For example, with
                            // start 0 and end 833,332, the loop stops once it reaches 833,333.
                            var totalBytesRead = start
                            body.byteStream().use { stream ->
                                while (totalBytesRead <= end) {
                                    if (Thread.currentThread().isInterrupted) return false
                                    val remaining = end - totalBytesRead + 1
                                    // Each read is capped at the bytes left in the range, so extra
                                    // bytes from the server are never written.
                                    val toRead = minOf(buffer.size.toLong(), remaining).toInt()
                                    bytesRead = stream.read(buffer, 0, toRead)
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

    /**
     * HTTP body stream for single-stream mode and the HLS network fallback; close closes it.
     */
    private var inputStream: InputStream? = null
    private var uri: Uri? = null
    private var url: URL? = null
    /**
     * Content-Length from the HEAD request (-1 when unknown), the cached file's length for an HLS
     * cache hit, or -1 while an HLS stream is copied.
     */
    private var fileLength: Long = 0
    /**
     * Absolute byte offset of the next byte to return.
     */
    private var currentPosition: Long = 0
    /**
     * Bytes left to return. Negative means unknown length and does not limit reads; 0 makes read
     * report end of input.
     */
    private var bytesRemaining: Long = 0
    /**
     * read returns end of input until open completes, and again after close.
     */
    private var opened = false
    /**
     * Derived from the request URL; it names the HLS cache file and is the fallback directory key.
     */
    private var cacheKey: String = ""      // 当前 URL 的缓存键
    /**
     * Set by setMasterCacheKey before open. It selects the shared directory, widens HLS segment
     * detection and keys HLS prefetch rounds.
     */
    private var masterCacheKey: String = ""  // 整集共享的缓存目录键
    private var videoName: String = ""      // 视频名称
    private var sourceName: String = ""     // 源名称
    private var episodeName: String = ""    // 集数名称

    // 网络监听器相关
    private var listenerKey: String? = null
    /**
     * Supplies maxPrefetchSegments, aggressiveMode, enableBackgroundPreload, segmentSizeMultiplier
     * and maxCacheSegments. Replaced when the network type changes.
     */
    private var preloadStrategy: NetworkUtils.PreloadStrategy? = null

    /**
     * Set by the disk checks in performSmartCleanup and prefetchWithStrategy; while true, no
     * segment prefetch is triggered.
     */
    private var isPreloadPaused = false  // 预加载暂停标志

    // 多线程相关变量
    private var useMultiThread: Boolean = true
    /**
     * Updated from the read position on each cached read and by setCurrentPlaybackPosition.
     * Prefetch windows and cleanup protection are centred on it.
     */
    private var currentSegmentIndex: Int = 0
    /**
     * Divides the file into segments and appears in segment file names. For example, with
     * 4,194,304, position 10,000,000 falls in segment 2 at offset 1,611,392.
     */
    private var currentSegmentSize: Int = DEFAULT_SEGMENT_SIZE

    // 网速测量
    private val speedTracker = SpeedTracker()

    /**
     * Smoothed rate of bytes returned to the player, updated in readWithDiskCache. Above 1.5,
     * prefetchWithStrategy raises its count.
     */
    private var playbackSpeed: Double = 1.0

    // 内存中的分段缓存信息
    private val segmentCacheInfo = ConcurrentHashMap<Int, SegmentCacheInfo>()
    /**
     * System.nanoTime() of each segment's last cached read or load, used by
     * calculateSegmentPriority.
     */
    private val cacheAccessOrder = ConcurrentHashMap<Int, Long>()
    /**
     * Played flags, used by calculateSegmentPriority to free played segments first.
     */
    private val playedSegments = ConcurrentHashMap<Int, Boolean>()  // 已播放切片
    /**
     * Held only by performSmartCleanup, so concurrent cleanups from the player thread and prefetch
     * threads do not both remove segments.
     */
    private val cacheLock = Object()

    // 预加载任务管理
    private val prefetchFutures = ConcurrentHashMap<Int, Future<*>>()

    // HLS切片缓存文件
    private var hlsCacheFile: File? = null
    /**
     * Writes into hlsCacheTmpFile while the network fallback streams.
     */
    private var hlsCacheOutputStream: FileOutputStream? = null
    /**
     * Renamed to hlsCacheFile when the stream ends, deleted by close otherwise.
     */
    private var hlsCacheTmpFile: File? = null
    /**
     * Set only for cache hits; when non-null, readHLSSegment reads from it instead of the network.
     */
    private var hlsCacheInputStream: InputStream? = null

    // 当前实例登记到 hlsActiveSegmentUrls 的分片 URL
    private var ownedActiveSegmentUrl: String? = null

    // 缓存目录
    private var cacheDir: File? = null

    // 缓存元数据
    private var cacheMetaFile: File? = null

    // 最后清理时间 + 播放位置追踪
    private var lastCleanupTime: Long = 0
    /**
     * Position and time of the last timed read in readWithDiskCache, used for the playbackSpeed
     * sample.
     */
    private var lastReadPosition: Long = 0  // 上次读取位置
    private var lastReadTime: Long = 0       // 上次读取时间
    /**
     * performSmartCleanup runs its work at most once per this many milliseconds.
     */
    private val cleanupIntervalMs: Long = 1000L  // 清理间隔
    /**
     * Upper bound on segments removed by one cleanup pass.
     */
    private val maxSegmentsPerCleanup: Int = 4   // 每次清理最大切片数

    // HLS切片标记，用于区分切片和m3u8播放列表
    private var isHLSSegment: Boolean = false
    // M3U8 播放列表捕获标记
    private var isPlaylistCapture: Boolean = false

    /**
     * Collects playlist bytes returned by the segmented and single-stream read paths. close
     * decodes them and passes them to storeHlsPlaylist.
     */
    private val playlistBuffer = ByteArrayOutputStream()

    // 网络监听器
    private val networkListener = object : NetworkUtils.NetworkStateListener {
        // Registered only by the non-HLS branch of open; a network type change recomputes the
        // strategy and may cancel or start prefetches.
        override fun onNetworkTypeChanged(oldType: NetworkUtils.NetworkType, newType: NetworkUtils.NetworkType) {
            Log.d(TAG, "Network changed from $oldType to $newType, updating preload strategy")
            updatePreloadStrategy()
        }

        override fun onNetworkSpeedChanged(speedMbps: Double) {
            // 速度变化时不做处理
        }
    }

    // 缓存统计
    private val cacheStats = CacheStats()

    // 缓存统计回调
    interface CacheStatsCallback {
        // Called from readFromSegment after each cache hit, with the live statistics object.
        fun onCacheStatsUpdated(stats: CacheStats)
        fun onCacheEvent(event: String, message: String)
        fun onDownloadSpeedUpdated(speedMbps: Double)
    }

    private var statsCallback: CacheStatsCallback? = null


    /**
     * The callback is read on every cached read, so setting it to null stops further reports.
     */
    fun setCacheStatsCallback(callback: CacheStatsCallback?) {
        statsCallback = callback
    }

    /**
     * 获取缓存统计信息
     */
    fun getCacheStats(): CacheStats = cacheStats

    /**
     * Chooses a mode from the URL, prepares the cache directory and index, and opens or loads the
     * data. Returns the known remaining length or C.LENGTH_UNSET.
     */
    override fun open(dataSpec: DataSpec): Long {
        val openStart = System.currentTimeMillis()
        val urlString = dataSpec.uri.toString()
        Log.d(TAG, "打开: ${dataSpec.uri}, position=${dataSpec.position}")
        uri = dataSpec.uri
        // java.net.URL throws MalformedURLException, an IOException, straight to the player.
        url = URL(uri.toString())

        // 生成缓存键（用于区分不同文件）
        cacheKey = generateCacheKey(urlString)

        // 是否为 M3U8 播放列表
        val isM3U8 = urlString.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
        // 检测是否为HLS切片：.ts 结尾、包含 .ts?，或已设置 masterCacheKey 且不是 m3u8
        isHLSSegment = (urlString.endsWith(".ts", ignoreCase = true)
            || urlString.contains(".ts?")
            || (masterCacheKey.isNotEmpty() && !isM3U8))
        // 非切片的 m3u8 请求作为播放列表捕获
        isPlaylistCapture = !isHLSSegment && urlString.contains(".m3u8", ignoreCase = true)

        // 缓存目录键：有 masterCacheKey 时使用它，否则使用 cacheKey
        val dirKey = if (isHLSSegment && masterCacheKey.isNotEmpty()) masterCacheKey
                     else if (masterCacheKey.isNotEmpty()) masterCacheKey
                     else cacheKey

        // Before this point, isHLSSegment is true for URLs ending in .ts or containing .ts?, and
        // for any URL without .m3u8 in its path once a master key is set. Other URLs containing
        // .m3u8 are captured as playlists. The directory is the master key's when one is set,
        // otherwise this URL's own key, so one title shares a directory.
        cacheDir = File(globalCacheDir, dirKey).apply {
            if (!exists()) {
                Log.d(TAG, "创建缓存目录: ${this.absolutePath}")
                this.mkdirs()
            } else {
                Log.d(TAG, "使用已有缓存目录: ${this.absolutePath}")
            }
        }

        Log.d(TAG, "打开DataSource: url=$urlString, cacheKey=$cacheKey, masterCacheKey=$masterCacheKey, dirKey=$dirKey, isHLSSegment=$isHLSSegment")

        // Every mode opens the same metadata file; HLS segments read it too, even though they do
        // not use the segment index.
        val metaFile = File(cacheDir, "cache.meta")
        cacheMetaFile = metaFile
        Log.d(TAG, "元数据文件路径: ${metaFile.absolutePath}, 是否存在=${metaFile.exists()}")
        // Loaded before any mode decision: restored segments fill segmentCacheInfo, and a valid
        // saved segmentSize replaces currentSegmentSize.
        loadCacheMeta()
        Log.d(TAG, "加载缓存后内存中已有段数: ${segmentCacheInfo.size}")

        // 注册缓存到 VideoCacheManager（用于跟踪缓存状态和元数据）
        val effectiveMasterKey = if (masterCacheKey.isNotEmpty()) masterCacheKey else cacheKey
        // Entries are grouped under the master key when one is set, so all segments of a title
        // update one record.
        VideoCacheManager.registerCacheEntry(effectiveMasterKey, urlString, videoName, sourceName, episodeName)
        Log.d(TAG, "注册缓存: registrationKey=$effectiveMasterKey, masterCacheKey=$masterCacheKey, videoName=$videoName, sourceName=$sourceName, episodeName=$episodeName")

        // HLS切片不使用分段缓存，直接简单文件缓存
        if (isHLSSegment) {
            Log.d(TAG, "HLS切片模式: 使用简单文件缓存, 当前活动DataSource数=${activeDataSourceCount.get() + 1}")
            // HLS segments skip the byte-segment index and prefetch, so read goes to
            // readHLSSegment.
            useMultiThread = false  // 禁用多线程下载

            // HLS 切片缓存文件
            val hlsCacheFileName = "hls_${cacheKey.take(16)}.cache"
            // Must match the name startHlsPrefetchRound computes, or prefetched files would never
            // be found.
            val cacheFile = File(cacheDir, hlsCacheFileName)

            // 异步触发后续切片预取
            triggerHlsPrefetchAsync(urlString)

            // 先检查缓存，再等待预取
            if (cacheFile.exists() && cacheFile.length() > 0) {
                // 缓存命中：直接使用缓存
                Log.d(TAG, "HLS切片缓存命中: ${cacheFile.absolutePath}, 大小=${cacheFile.length()}, URL=${urlString.take(50)}...")
                // Cache hit. dataSpec.position is skipped inside the file, and the remaining
                // length is known.
                openHlsCacheForRead(cacheFile, dataSpec.position)
            } else {
                // 缓存未命中：等待预取或自行下载
                Log.d(TAG, "HLS切片缓存未命中，从网络加载: ${urlString.take(50)}...")
                // Blocks up to 10 seconds, plus a 3-second cancel window, while a prefetch of this
                // same segment is still running.
                val waited = waitForHlsSegmentPrefetch(urlString, cacheFile)
                if (waited) {
                    // 等到了就读缓存
                    Log.d(TAG, "在途预取已完成，直接使用缓存: ${urlString.take(50)}...")
                    openHlsCacheForRead(cacheFile, dataSpec.position)
                } else {
                    // 预取未就绪，自行下载
                    // 登记正在下载的分片 URL，先尝试多连接并行下载
                    if (hlsActiveSegmentUrls.add(urlString)) ownedActiveSegmentUrl = urlString
                    // If add fails, another owner holds the URL; this instance downloads anyway,
                    // but ownedActiveSegmentUrl stays null, so close leaves that claim alone.
                    val parallelSuccess = try { downloadHlsSegmentParallel(urlString, cacheFile) } catch (e: Exception) {
                        Log.w(TAG, "HLS段分片并行下载异常，回退单连接: ${e.message}")
                        false
                    }
                    if (parallelSuccess) {
                        // The file is published, so the claim is released now rather than at
                        // close.
                        val owned = ownedActiveSegmentUrl
                        if (owned != null) hlsActiveSegmentUrls.remove(owned)
                        ownedActiveSegmentUrl = null
                        // Counted once per segment as a miss with the file's full size, then read
                        // like a cache hit.
                        cacheStats.recordCacheMiss(cacheFile.length().toInt())
                        openHlsCacheForRead(cacheFile, dataSpec.position)
                    } else {
                        // 回退到单连接，边读边写入缓存文件
                        val inputStream = openHttpConnection(dataSpec.position)
                        // The local stream becomes the instance stream that readHLSSegment and
                        // close use.
                        this.inputStream = inputStream
                        hlsCacheFile = cacheFile
                        // Bytes go to a temp file that is renamed to the cache name once the stream
                        // ends, so a partial download never appears under the cache name.
                        hlsCacheTmpFile = File.createTempFile(cacheFile.name, ".part", cacheFile.parentFile)
                        // Bytes are copied here as readHLSSegment returns them to the player.
                        hlsCacheOutputStream = FileOutputStream(hlsCacheTmpFile)
                        // The length is unknown, so open returns C.LENGTH_UNSET and read lets
                        // every request through until the stream ends.
                        fileLength = -1  // -1 表示未知长度
                        bytesRemaining = -1  // -1 表示未知长度
                    }
                }
            }

            // All three HLS paths start at the requested position.
            currentPosition = dataSpec.position
            // 增加活动DataSource计数
            activeDataSourceCount.incrementAndGet()
        } else {
            // 非HLS切片：使用多线程分段缓存逻辑

            // 获取 Content-Length
            fileLength = getContentLength(urlString)

            // Incremented in both branches; close decrements it.
            activeDataSourceCount.incrementAndGet()
            // 初始化读取位置
            currentPosition = dataSpec.position

            // 指定了长度时不超过剩余文件长度
            bytesRemaining = if (dataSpec.length > 0) {
                // For example, length 1,000 at position 4,500 in a 5,000-byte file gives 500. With
                // an unknown length (-1), the value is negative, which read treats as no limit.
                minOf(dataSpec.length, fileLength - currentPosition)
            } else {
                fileLength - currentPosition
            }

            // 检查是否支持多线程下载且文件足够大
            val supportsRange = fileLength > 0 && fileLength != -1L
            // Requires a positive Content-Length; support for Range requests is not probed here.
            val isLargeFile = fileLength >= MULTI_THREAD_MIN_SIZE
            // For example, a 4 MB file or a missing length leads to a single stream from the
            // current position.
            useMultiThread = supportsRange && isLargeFile

            Log.d(TAG, "多线程启用检查: useMultiThread=$useMultiThread, fileLengthValid=$supportsRange, fileSizeEnough=$isLargeFile, fileLength=$fileLength, MULTI_THREAD_MIN_SIZE=$MULTI_THREAD_MIN_SIZE, 文件大小=${fileLength / 1024 / 1024}MB")

            // 获取预加载策略
            preloadStrategy = NetworkUtils.getPreloadStrategy()
            Log.d(TAG, "预加载策略: maxPrefetch=${preloadStrategy?.maxPrefetchSegments}, aggressive=${preloadStrategy?.aggressiveMode}, enableBackground=${preloadStrategy?.enableBackgroundPreload}")

            // 注册网络状态监听器
            listenerKey = "MultiThreadHttpDataSource_${instanceCounter.incrementAndGet()}"
            Log.d(TAG, "注册网络监听器: $listenerKey")
            // Registered under a key unique to this instance and open; close removes it.
            NetworkUtils.addListener(listenerKey!!, networkListener)

            // The segment size is recomputed only when no segments were restored, so restored
            // files keep the boundaries they were cut with. The segment under the start position
            // is then loaded synchronously, and open blocks on that download, up to 3 attempts.
            if (useMultiThread) {
                // 根据文件大小和预加载策略计算切片大小
                // Segments restored from metadata keep the segment size they were indexed with.
                if (segmentCacheInfo.isEmpty()) currentSegmentSize = calculateSegmentSize()

                // 初始化当前切片index
                currentSegmentIndex = (currentPosition / currentSegmentSize).toInt()

                // 启动网速测量
                speedTracker.start()

                Log.d(TAG, "多线程模式初始化完成: currentSegmentIndex=$currentSegmentIndex, currentSegmentSize=$currentSegmentSize")

                // 同步加载当前段
                val segmentLoaded = loadSegmentImmediate(currentSegmentIndex)
                // If the load failed, the first read falls back to readDirect through
                // readFromSegment.
                Log.d(TAG, "当前段 $currentSegmentIndex 加载状态: $segmentLoaded")

                // 预加载段数为 0 或预加载已暂停时不预加载
                val maxPrefetch = preloadStrategy?.maxPrefetchSegments ?: 0

                Log.d(TAG, "检查预加载条件: maxPrefetch=$maxPrefetch, isPreloadPaused=$isPreloadPaused, 当前段索引=${currentSegmentIndex}, 下一段=${currentSegmentIndex + 1}")
                // Prefetch starts with the segment after the one just loaded.
                if (maxPrefetch > 0 && !isPreloadPaused) {
                    Log.d(TAG, "开始预加载，起始段: ${currentSegmentIndex + 1}, 预加载段数: $maxPrefetch")
                    prefetchWithStrategy(currentSegmentIndex + 1)
                } else {
                    if (maxPrefetch <= 0) {
                        Log.w(TAG, "预加载被禁用: maxPrefetch=${maxPrefetch}")
                    }
                    if (isPreloadPaused) {
                        Log.w(TAG, "预加载已暂停: isPreloadPaused=$isPreloadPaused")
                    }
                }
            } else {
                // 小文件或长度未知时使用单线程方式
                Log.d(TAG, "使用单线程模式，打开HTTP连接")
                // The stream starts at the requested offset; readSingleThread writes what it
                // returns into segment files.
                inputStream = openHttpConnection(currentPosition)
            }
        }

        // Set only after every step above succeeded; an exception before this leaves reads
        // returning end of input.
        opened = true
        // A cached HLS file opened at its end also reports -1, because only a positive remaining
        // count is returned.
        val openTime = System.currentTimeMillis() - openStart
        Log.d(TAG, "打开完成: 用时${openTime}ms, 段大小=${currentSegmentSize / 1024 / 1024}MB, useMultiThread=$useMultiThread, 内存中缓存段数=${segmentCacheInfo.size}, isHLSSegment=$isHLSSegment")

        // 剩余长度未知时返回 -1
        return if (bytesRemaining > 0) bytesRemaining else -1L
    }

    /**
     * 触发 HLS 分片预取：异步提交到 sharedExecutor，不阻塞。
     */
    private fun triggerHlsPrefetchAsync(currentUrl: String) {
        // The master key and directory are copied into locals, so the queued task does not see the
        // fields close resets later.
        val masterKey = masterCacheKey
        if (masterKey.isEmpty()) return
        val dir = cacheDir ?: return
        // 8 on Wi-Fi, Ethernet or VPN, 3 on mobile, 0 with no network.
        val count = getHlsPrefetchCount()
        if (count <= 0) return
        // The round starts on the pool, so its disk check and submissions never delay open.
        sharedExecutor.execute {
            startHlsPrefetchRound(masterKey, currentUrl, dir, count)
        }
    }

    /**
     * 打开HLS切片的本地缓存文件用于播放
     */
    private fun openHlsCacheForRead(cacheFile: File, position: Long) {
        // Both HLS cache-hit paths and the parallel download path end here.
        hlsCacheFile = cacheFile
        hlsCacheInputStream = cacheFile.inputStream()
        if (position > 0) {
            // The result of skip is not checked.
            hlsCacheInputStream?.skip(position)
        }
        // 设置 fileLength 和 bytesRemaining
        fileLength = cacheFile.length()
        // For example, a 1,000,000-byte file opened at 400,000 leaves 600,000 bytes.
        bytesRemaining = fileLength - position
    }

    /**
     * 根据文件大小和预加载策略计算切片大小
     */
    private fun calculateSegmentSize(): Int {
        // 根据文件大小调整基础切片大小
        val baseSize = when {
            // For example, a 300 MB file gets 4 MB, and a multiplier of 1.5 makes it 6 MB. With a
            // multiplier of 3, 12 MB is clamped to 8 MB; a 600 MB file with 0.5 gives 4 MB.
            fileLength > 500 * 1024 * 1024 -> MAX_SEGMENT_SIZE  // 大文件使用大切片
            fileLength > 100 * 1024 * 1024 -> DEFAULT_SEGMENT_SIZE  // 中等文件使用默认切片
            else -> MIN_SEGMENT_SIZE  // 小文件使用小切片
        }

        // 根据预加载策略调整
        val multiplier = preloadStrategy?.segmentSizeMultiplier ?: 1.0f
        // toInt truncates; the result is clamped on return.
        val adjustedSize = (baseSize * multiplier).toInt()
        Log.d(TAG, "calculateSegmentSize: baseSize=${baseSize / 1024 / 1024}MB, multiplier=$multiplier, adjustedSize=${adjustedSize / 1024 / 1024}MB")

        // 限制在最小与最大切片大小之间
        return adjustedSize.coerceIn(MIN_SEGMENT_SIZE, MAX_SEGMENT_SIZE)
    }


    /**
     * Replaces the strategy, trims prefetch tasks that the new count no longer allows, then
     * prefetches from the segment after the current one.
     */
    private fun updatePreloadStrategy() {
        val newStrategy = NetworkUtils.getPreloadStrategy()
        val oldStrategy = preloadStrategy
        preloadStrategy = newStrategy
        
        android.util.Log.d("MultiThreadHttpDS", "预加载策略更新: ${oldStrategy?.maxPrefetchSegments} -> ${newStrategy.maxPrefetchSegments}, networkType=${NetworkUtils.networkTypeFlow.value}")
        
        // 如果预加载段数减少，取消多余的预加载任务
        if (newStrategy.maxPrefetchSegments < (oldStrategy?.maxPrefetchSegments ?: 0)) {
            // Runs only when the new count is smaller than the old one.
            cancelExcessPrefetchTasks(newStrategy.maxPrefetchSegments)
        }
        
        // 🔥 网络切换后立即触发预加载
        if (newStrategy.maxPrefetchSegments > 0 && !isPreloadPaused) {
            val nextSegment = currentSegmentIndex + 1
            android.util.Log.d("MultiThreadHttpDS", "网络切换后触发预加载: 从段 $nextSegment 开始")
            // prefetchWithStrategy skips segments already cached or in flight, so repeated
            // triggers do not download twice.
            prefetchWithStrategy(nextSegment)
        }
    }

    
    /**
     * 取消超出限制的预加载任务
     */
    private fun cancelExcessPrefetchTasks(maxSegments: Int) {
        // For example, with the current segment 5 and a new maximum of 2, tasks for segments 0 to
        // 7 stay and tasks for 8 and above are cancelled.
        val maxSegmentIndex = currentSegmentIndex + maxSegments
        prefetchFutures.entries.removeAll { (key, future) ->
            if (key > maxSegmentIndex) {
                // The interrupted task's own finally also removes its entry, which is harmless
                // after this removal.
                future.cancel(true)
                android.util.Log.d("MultiThreadHttpDS", "取消超出限制的预加载任务: segment $key")
                true
            } else {
                false
            }
        }
    }


    /**
     * A HEAD request that never throws. A failed status, a missing or non-numeric Content-Length,
     * and any exception all return C.LENGTH_UNSET (-1).
     */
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
                    return response.header("Content-Length")?.toLongOrNull() ?: C.LENGTH_UNSET.toLong()
                }
            }
        } catch (e: Exception) {
            Log.w("MultiThreadHttpDS", "获取内容长度失败: ${e.message}")
        }
        return C.LENGTH_UNSET.toLong()
    }


    /**
     * Asks for everything from position onward. The body stream is returned with the response
     * still open; closing the stream releases it.
     */
    private fun openHttpConnection(position: Long): InputStream? {
        try {
            // Without an open URL, null is returned; read paths treat a null stream as end of
            // input.
            val url = url ?: return null
            val request = Request.Builder()
                .url(url)
                .header("Range", "bytes=$position-")
                .header("Accept-Encoding", "identity")
                .header("User-Agent", getUserAgent())
                .build()
                
            val response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful) {
                return response.body?.byteStream()
            } else {
                response.close()
                // Any non-2xx status is raised as an IOException for the player.
                throw IOException("HTTP ${response.code}")
            }
        } catch (e: Exception) {
            Log.e("MultiThreadHttpDS", "打开HTTP连接失败: ${e.message}")
            // Exceptions of other types are wrapped, so callers only see IOException.
            throw if (e is IOException) e else IOException(e)
        }
    }


    /**
     * Clamps the request to the known remaining length, then routes it to the HLS, segmented or
     * single-stream path that open chose.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!opened || bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        
        // 剩余长度未知（负值）时不限制读取长度
        val actualLength = if (bytesRemaining > 0 && bytesRemaining < length) {
            // For example, with 100 bytes left and 8,192 requested, 100 are read; with a negative
            // remaining count, the full request passes.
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
            // The cache-hit stream takes priority over the network fallback.
            try {
                val bytesRead = hlsCacheInputStream!!.read(buffer, offset, length)
                if (bytesRead > 0) {
                    // 更新位置
                    currentPosition += bytesRead
                    bytesRemaining -= bytesRead
                    // Counts one hit per read call, not per segment.
                    cacheStats.cacheHits++
                    cacheStats.bytesReadFromCache += bytesRead
                }
                // InputStream's -1 at the end of the file is the same value as
                // C.RESULT_END_OF_INPUT.
                return bytesRead
            } catch (e: Exception) {
                Log.e("MultiThreadHttpDS", "读取HLS缓存失败: ${e.message}")
                // A read failure ends the segment instead of raising an error.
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
                    // Each network read call counts as one miss.
                    cacheStats.cacheMisses++
                    cacheStats.bytesDownloaded += bytesRead
                    
                    // 写入缓存
                    try {
                        // A failed write is logged and the player still gets its bytes.
                        hlsCacheOutputStream?.write(buffer, offset, bytesRead)
                    } catch (e: Exception) {
                        Log.w("MultiThreadHttpDS", "写入HLS缓存失败: ${e.message}")
                    }
                } else if (bytesRead == -1) {
                    // 下载完成
                    try {
                        // The cache file is closed only after the network stream reaches its end.
                        // An interrupted read leaves only a partial temp file.
                        hlsCacheOutputStream?.close()
                        // The temp file is renamed only at the natural end of the stream; if the
                        // rename fails, it is deleted.
                        hlsCacheOutputStream = null
                        hlsCacheTmpFile?.let { tmp -> if (!tmp.renameTo(hlsCacheFile!!)) tmp.delete() }
                        hlsCacheTmpFile = null
                        Log.d("MultiThreadHttpDS", "HLS切片下载完成并缓存: ${hlsCacheFile?.absolutePath}, 大小=${hlsCacheFile?.length()}")
                    } catch (e: Exception) {
                        Log.w("MultiThreadHttpDS", "关闭HLS缓存输出流失败: ${e.message}")
                    }
                }
                // At the end of the stream this returns -1, which is end of input.
                return bytesRead
            } catch (e: Exception) {
                // A network read failure is logged and reported as end of input.
                Log.e("MultiThreadHttpDS", "读取HLS网络流失败: ${e.message}")
            }
        }
        
        return C.RESULT_END_OF_INPUT
    }


    /**
     * 边播边缓存核心逻辑：分段读取，磁盘缓存
     */
    private fun readWithDiskCache(buffer: ByteArray, offset: Int, length: Int): Int {
        // Fills the request across segment boundaries from cached files. It falls back to
        // readDirect when a segment cannot be served, and afterwards updates speed statistics.
        val startTime = System.nanoTime()
        var totalBytesRead = 0
        var remainingToRead = length
        var bufferOffset = offset
        
        // bytesRemaining is always known here, because this path needs a positive file length.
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
                    // Playlist bytes are kept along with the segment copy.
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
                        // Reading to the end of a segment triggers prefetch from the next one;
                        // segments already cached or in flight are skipped.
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
                // Asks for the whole unfilled rest, which may span several segments.
                val directBytesRead = readDirect(buffer, bufferOffset, remainingToRead)
                if (directBytesRead <= 0) {
                    // Returns what was already gathered, or end of input when nothing was.
                    return if (totalBytesRead > 0) totalBytesRead else C.RESULT_END_OF_INPUT
                }
                // readDirect has already advanced the position and the remaining count.
                totalBytesRead += directBytesRead
                // readDirect already filled remainingToRead, so the request is complete.
                break
            }
        }
        
        // 计算最终速度
        val endTime = System.nanoTime()
        // Whole milliseconds; reads that finish in under 1 ms skip every statistic below,
        // including playbackSpeed.
        val elapsedTime = (endTime - startTime) / 1_000_000
        if (elapsedTime > 0 && totalBytesRead > 0) {
            // MB per second for this read call alone.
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
                    // Thousands of bytes per second. For example, 500,000 bytes over 2,000 ms
                    // gives 250, and the average moves from its initial 1.0 to 75.7.
                    val currentPlaybackSpeed = (bytesDiff.toDouble() / 1000.0) / (timeDiff.toDouble() / 1000.0)
                    // 平滑指数平均
                    playbackSpeed = playbackSpeed * 0.7 + currentPlaybackSpeed * 0.3
                }
            }
            lastReadTime = currentTime
            lastReadPosition = currentPosition
            
            // Logs only for reads larger than 256 KB.
            if (totalBytesRead > 256 * 1024) {
                val speedStr = String.format("%.1f", speed)
                val sizeStr = (currentSegmentSize / 1024 / 1024).toString()
                val playbackSpeedStr = String.format("%.1f", playbackSpeed)
                val hitRateStr = String.format("%.1f", cacheStats.hitRate * 100)
                
                Log.d("MultiThreadHttpDS", "速度: $speedStr MB/s, 当前段大小: ${sizeStr}MB, 播放速度: ${playbackSpeedStr}x, 缓存命中率: ${hitRateStr}%")
            }
        }
        
        // Zero bytes is reported as end of input.
        return if (totalBytesRead > 0) totalBytesRead else C.RESULT_END_OF_INPUT
    }


    /**
     * Updates both the played map and the index record's flag; the record is copied, because the
     * data class fields are vals.
     */
    private fun markSegmentAsPlayed(segmentIndex: Int) {
        playedSegments[segmentIndex] = true
        val info = segmentCacheInfo[segmentIndex]
        if (info != null) {
            segmentCacheInfo[segmentIndex] = info.copy(isPlayed = true)
        }
    }


    /**
     * Throttled to once per cleanupIntervalMs and run only when more segments are indexed than the
     * strategy allows (6 by default). Prefetch threads call it too, through
     * downloadSegmentWithRetry.
     */
    private fun performSmartCleanup() {
        val now = System.currentTimeMillis()
        // An early return here also skips the disk check at the end.
        if (now - lastCleanupTime < cleanupIntervalMs) return
        
        val maxSegments = preloadStrategy?.maxCacheSegments ?: 6
        if (segmentCacheInfo.size <= maxSegments) return

        synchronized(cacheLock) {
            // Checked again under the lock: another thread may have cleaned while this one waited.
            if (now - lastCleanupTime < cleanupIntervalMs) return
            if (segmentCacheInfo.size <= maxSegments) return
            
            lastCleanupTime = now
            val currentSegment = currentSegmentIndex
            
            // Sorted from lowest priority upward, so the first entries are removed first.
            val sortedSegments = segmentCacheInfo.keys
                .map { segmentIndex -> 
                    segmentIndex to calculateSegmentPriority(segmentIndex, currentSegment)
                }
                .sortedBy { it.second }
            // Removes up to two more than the overflow, at most 4. For example, 10 indexed with a
            // limit of 6 allows 4 removals; 7 indexed allows 3.
            val maxToRemove = minOf(maxSegmentsPerCleanup, segmentCacheInfo.size - maxSegments + 2)
            
            // 按优先级从低到高清理，跳过当前段及其后3段
            var removedCount = 0
            for ((segmentIndex, _) in sortedSegments) {
                if (removedCount >= maxToRemove) {
                    break
                }
                // The current segment and the next 3 are never removed, even if they sort low.
                if (currentSegment <= segmentIndex && segmentIndex <= currentSegment + 3) {
                    continue
                }
                removeSegmentFromCache(segmentIndex)
                removedCount++
            }
            
            if (removedCount > 0) {
                // The metadata is written only when something was removed, so removed segments are
                // not restored from an old list.
                saveCacheMeta()
                updateVideoCacheManager()
                Log.d("MultiThreadHttpDS", "智能LRU清理: 移除了 $removedCount 个段，当前段=$currentSegment")
            }
        }
        
        // 检查磁盘空间，如果不足则暂停预加载并更新全局状态
        if (!NetworkUtils.hasEnoughDiskSpace(cacheDir)) {
            // This check runs only when a cleanup pass was allowed to start.
            Log.w("MultiThreadHttpDS", "磁盘空间不足，暂停预加载")
            isPreloadPaused = true
        } else {
            // Enough space resumes prefetch that an earlier check paused.
            isPreloadPaused = false
        }
        // Also written to the companion flag shared by all instances.
        isHlsPreloadPaused = isPreloadPaused
    }


    /**
     * Higher is kept longer. For example, with current segment 5: segment 6 scores 990, the
     * current segment 2,000, and a played segment 2 last read 30 seconds ago scores -30 - 50 - 30
     * = -110.
     */
    private fun calculateSegmentPriority(segmentIndex: Int, currentSegment: Int): Int {
        var priority = 0
        
        // 距离当前段越远优先级越低
        priority -= kotlin.math.abs(segmentIndex - currentSegment) * 10
        
        // 已播放的段优先级降低（优先清理已播放的段）
        if (playedSegments[segmentIndex] == true) {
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
        // Seconds since the last access. A segment with no recorded access is measured from 0, so
        // the penalty is System.nanoTime() in seconds.
        val accessPenalty = ((System.nanoTime() - lastAccessTime) / 1_000_000 / 1000).toInt()
        priority -= accessPenalty
        
        return priority
    }


    /**
     * Doubles above 10 MB/s and halves below 2 MB/s, within 2 to 8 MB. For example, 4 MB becomes 8
     * MB or 2 MB. The early return limits size changes to times when no segment is indexed or in
     * flight.
     */
    private fun adjustSegmentSizeIfNeeded() {
        // Cached and in-flight segments are indexed by the current size, so it only changes while
        // none exist.
        if (segmentCacheInfo.isNotEmpty() || prefetchFutures.isNotEmpty()) return
        // 根据网络速度调整段大小（2MB ~ 8MB）
        if (speedTracker.shouldIncreaseSegmentSize() && currentSegmentSize < 8 * 1024 * 1024) {
            currentSegmentSize = minOf(currentSegmentSize * 2, 8 * 1024 * 1024)
            Log.d("MultiThreadHttpDS", "网络速度良好，增加段大小至 ${currentSegmentSize / 1024 / 1024}MB")
        } else if (speedTracker.shouldDecreaseSegmentSize() && currentSegmentSize > 2 * 1024 * 1024) {
            currentSegmentSize = maxOf(currentSegmentSize / 2, 2 * 1024 * 1024)
            Log.d("MultiThreadHttpDS", "网络速度较慢，减小段大小至 ${currentSegmentSize / 1024 / 1024}MB")
        }
    }


    /**
     * Returns bytes read from the segment file, or 0 or -1 when the caller should use readDirect.
     * Missing, incomplete or unreadable segments may be loaded synchronously first.
     */
    private fun readFromSegment(segmentIndex: Int, segmentOffset: Int, buffer: ByteArray, bufferOffset: Int, length: Int): Int {
        val readStartTime = System.nanoTime()
        
        // 等待预加载完成而不是放弃
        val existingFuture = prefetchFutures[segmentIndex]
        // A prefetch of this segment may still be running; waiting up to 5 seconds avoids starting
        // a second download at once.
        if (existingFuture != null) {
            try {
                if (!existingFuture.isDone) {
                    Log.d("MultiThreadHttpDS", "readFromSegment: 等待预加载任务完成，段 $segmentIndex")
                    // 使用超时，避免无限等待
                    existingFuture.get(5000, java.util.concurrent.TimeUnit.MILLISECONDS)
                    Log.d("MultiThreadHttpDS", "readFromSegment: 预加载任务完成，段 $segmentIndex")
                }
            } catch (e: Exception) {
                // A timeout or failure is logged only; the checks below decide what happens next.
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
            // Downloads synchronously on the player thread when the segment is missing from the
            // index.
            if (loadSegmentImmediate(segmentIndex)) {
                // 重新获取缓存信息并继续读取
                cacheInfo = segmentCacheInfo[segmentIndex]
                if (cacheInfo == null) {
                    Log.w("MultiThreadHttpDS", "readFromSegment: 段 $segmentIndex 加载后仍不在索引中")
                    // 0 sends the caller to readDirect.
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
                // The reload may still leave an incomplete record, for example one written by
                // saveToCache.
                if (cacheInfo == null || !cacheInfo.isComplete) {
                    Log.w("MultiThreadHttpDS", "readFromSegment: 段 $segmentIndex 加载后仍不完整")
                    return 0
                }
            } else {
                Log.d("MultiThreadHttpDS", "readFromSegment: 段 $segmentIndex 重新加载失败")
                return 0
            }
        }

        // Segment files are addressed relative to the current cacheDir.
        val cacheFile = File(cacheDir, cacheInfo.fileName)
        
        if (!cacheFile.exists()) {
            Log.w("MultiThreadHttpDS", "readFromSegment: 缓存文件不存在 ${cacheInfo.fileName}，段 $segmentIndex")
            // 清理索引
            segmentCacheInfo.remove(segmentIndex)
            // The index entry is dropped, so the next load downloads the segment again.
            cacheAccessOrder.remove(segmentIndex)
            return 0
        }

        // 验证文件完整性
        val expectedSize = cacheInfo.endPosition - cacheInfo.startPosition
        val actualSize = cacheFile.length()
        
        // An empty file is deleted along with its index entry.
        if (actualSize <= 0) {
            Log.w("MultiThreadHttpDS", "readFromSegment: 缓存文件大小为0，段 $segmentIndex, 删除并重新下载")
            cacheFile.delete()
            segmentCacheInfo.remove(segmentIndex)
            cacheAccessOrder.remove(segmentIndex)
            return 0
        }
        
        // 文件大小差异只记录，不影响数据使用
        if (actualSize != expectedSize) {
            // Size differences are accepted: the recorded end moves to match the file's real
            // length.
            Log.d("MultiThreadHttpDS", "readFromSegment: 缓存文件大小有差异，段 $segmentIndex, 记录=${expectedSize}, 实际=${actualSize}，接受并使用")
            
            // 不删除文件，更新 SegmentCacheInfo 的 endPosition 以反映实际文件大小
            segmentCacheInfo[segmentIndex] = cacheInfo.copy(
                endPosition = cacheInfo.startPosition + actualSize
            )
        }

        try {
            // The file is opened per read call and closed by use; the offset is within the segment
            // file, not the whole video.
            RandomAccessFile(cacheFile, "r").use { randomAccessFile ->
                randomAccessFile.seek(segmentOffset.toLong())
                // At or past the end of the file, read returns -1, which the caller treats like 0.
                val bytesRead = randomAccessFile.read(buffer, bufferOffset, length)
                
                if (bytesRead > 0) {
                    val readTime = (System.nanoTime() - readStartTime) / 1_000_000
                    
                    // 更新LRU访问时间
                    cacheAccessOrder[segmentIndex] = System.nanoTime()
                    
                    // 更新缓存信息时间戳
                    segmentCacheInfo[segmentIndex] = cacheInfo.copy(lastAccessTime = System.currentTimeMillis())
                    
                    // 记录成功的缓存命中
                    cacheStats.recordCacheHit(bytesRead)
                    // The callback receives the live statistics object, not a copy.
                    statsCallback?.onCacheStatsUpdated(cacheStats)
                    
                    // Hits are logged only for reads larger than 10,240 bytes.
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
            // Read errors count toward downloadErrors and are reported as an ERROR event.
            cacheStats.downloadErrors++
            statsCallback?.onCacheEvent("ERROR", "读取段 $segmentIndex 失败: ${e.message}")
            return 0
        }
    }


    // 立即加载机制 - 解决段缓存索引丢失问题
    private fun loadSegmentImmediate(segmentIndex: Int): Boolean {
        // 首先检查是否已经在内存索引中
        if (segmentCacheInfo.containsKey(segmentIndex)) {
            // An indexed, complete segment with a non-empty file returns true at once. An
            // incomplete record falls through to the download below without being removed.
            val info = segmentCacheInfo[segmentIndex]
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
                    // Removing the stale record lets the checks below rebuild or download it.
                    segmentCacheInfo.remove(segmentIndex)
                }
            }
        }

        try {
            // 计算段的边界
            val segmentSize = currentSegmentSize.toLong()
            // endByte is exclusive. For example, with a 10,000,000-byte file and 4,194,304-byte
            // segments, segment 2 covers 8,388,608 to 10,000,000 (1,611,392 bytes). Segment 3
            // starts past the end, which makes the size negative.
            val startByte = segmentIndex * segmentSize
            val endByte = minOf(startByte + segmentSize, fileLength)
            val segmentDataSize = (endByte - startByte).toInt()
            
            // Catches indices past the end of the file, and an unknown length (-1).
            if (segmentDataSize <= 0) {
                Log.w("MultiThreadHttpDS", "loadSegmentImmediate: 段 $segmentIndex 长度无效 ($segmentDataSize)")
                return false
            }

            // 检查磁盘空间
            if (!com.evdanex.video.utils.NetworkUtils.hasEnoughDiskSpace(cacheDir)) {
                Log.w("MultiThreadHttpDS", "磁盘空间不足，停止加载段 $segmentIndex")
                // A cleanup pass may free space for later loads, but this load still fails.
                performSmartCleanup()
                return false
            }

            // 生成段缓存文件名 - 包含缓存大小以确保不同缓存大小的段不会冲突
            val storageKey = if (masterCacheKey.isEmpty()) cacheKey else masterCacheKey
            // The name carries the index, the segment size and 8 characters of the key, so
            // segments cut at different sizes can sit side by side in a shared directory.
            val cacheFileName = "segment_${segmentIndex}_${currentSegmentSize}_${storageKey.take(8)}.cache"
            val cacheFile = File(cacheDir, cacheFileName)

            // 检查文件是否已存在
            Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 检查缓存文件: ${cacheFile.absolutePath}, 是否存在=${cacheFile.exists()}")
            var existingBytes: Long = 0
            // Any non-empty file is indexed as complete whatever its size; readFromSegment then
            // serves only the bytes it holds.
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
                        createTime = cacheFile.lastModified(),
                        lastAccessTime = System.currentTimeMillis()
                    )
                    
                    // 同步更新LRU和VideoCacheManager
                    cacheAccessOrder[segmentIndex] = System.nanoTime()
                    // The rebuilt entry is saved at once, so the next open restores it from
                    // metadata.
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

            // existingBytes is always 0 here: any non-empty file returned above, so the download
            // starts at the segment start.
            Log.d("MultiThreadHttpDS", "loadSegmentImmediate: 开始下载段 $segmentIndex, 范围: $startByte - $endByte")

            // 使用现有的下载机制
            return downloadSegmentWithRetry(segmentIndex, startByte, endByte, cacheFile, existingBytes)
        } catch (e: Exception) {
            Log.w("MultiThreadHttpDS", "loadSegmentImmediate: 加载段 $segmentIndex 失败: ${e.message}")
            return false
        }
    }


    /**
     * Up to 3 attempts, with 1- and 2-second pauses between them. Only exceptions cause a retry; a
     * short body returns false at once.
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
                // Resumes after bytes already on disk. Range ends are inclusive, so for 8,388,608
                // to 10,000,000 the header is bytes=8388608-9999999.
                val actualStartByte = startByte + existingBytes
                // The whole segment length, because bytesWritten starts at existingBytes.
                val segmentLength = endByte - startByte // 段的总长度，不是剩余长度
                
                // 发送 Range 请求
                val request = Request.Builder()
                    .url(url!!)
                    .header("Range", "bytes=${actualStartByte}-${endByte - 1}")
                    .header("User-Agent", getUserAgent())
                    .header("Accept-Encoding", "identity")
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    // A 200 carries the body from offset 0, which only fits a range starting there.
                    if (response.code != 206 && !(response.code == 200 && actualStartByte == 0L)) {
                        throw Exception("HTTP ${response.code}")
                    }

                    // A missing body raises an exception, which counts as a failed attempt.
                    val responseBody = response.body ?: throw Exception("空响应体")
                    
                    // 使用追加模式写入文件（如果有部分缓存）
                    FileOutputStream(cacheFile, existingBytes > 0).use { fos ->
                        val buffer = ByteArray(1024 * 1024)
                        // Starts at the bytes already present, so the loop stops when the whole
                        // segment is on disk.
                        var bytesWritten = existingBytes
                        val targetBytes = segmentLength

                        responseBody.byteStream().use { inputStream ->
                            while (bytesWritten < targetBytes) {
                                // Each read is capped at the bytes still missing, so nothing past
                                // the segment end is written.
                                val bytesRead = inputStream.read(buffer, 0, minOf(buffer.size, (targetBytes - bytesWritten).toInt()))
                                // An early end leaves bytesWritten short; the check below then
                                // fails.
                                if (bytesRead < 0) break

                                fos.write(buffer, 0, bytesRead)
                                bytesWritten += bytesRead
                            }
                        }

                        // The record is written only for a full segment, so readFromSegment never
                        // gets a complete flag for a short file from here.
                        if (bytesWritten == targetBytes) {
                            // 创建完整的缓存信息
                            segmentCacheInfo[segmentIndex] = SegmentCacheInfo(
                                fileName = cacheFile.name,
                                startPosition = startByte,
                                endPosition = endByte,
                                isComplete = true,
                                createTime = cacheFile.lastModified(),
                                lastAccessTime = System.currentTimeMillis()
                            )

                            cacheAccessOrder[segmentIndex] = System.nanoTime()
                            // May run on a prefetch thread; performSmartCleanup uses its own lock.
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
                // On a retry existingBytes is unchanged. With 0, the file is reopened truncated,
                // so the attempt starts from the segment start.
                attempt++
                Log.w("MultiThreadHttpDS", "下载段 $segmentIndex 失败 (尝试 $attempt/3): ${e.message}")
                if (attempt < 3) {
                    // The sleep sits outside the try, so an interrupt from cancel(true) raises
                    // InterruptedException out of this method; its callers catch it.
                    Thread.sleep(1000L * attempt)
                }
            }
        }
        return false
    }

    
    /**
     * 使用策略进行预加载
     */
    private fun prefetchWithStrategy(startIndex: Int) {
        // Queues loadSegmentToDisk jobs from startIndex on, skipping segments already cached or in
        // flight, and stops at the end of the file or when the disk is low.
        val strategy = preloadStrategy ?: run {
            Log.w(TAG, "prefetchWithStrategy: preloadStrategy is null, skipping preload")
            return
        }
        
        Log.d(TAG, "prefetchWithStrategy: startIndex=$startIndex, maxPrefetch=${strategy.maxPrefetchSegments}, enableBackground=${strategy.enableBackgroundPreload}, aggressive=${strategy.aggressiveMode}")
        
        // 检查是否允许后台预加载
        if (!strategy.enableBackgroundPreload && !isCurrentSegmentNear(startIndex)) {
            // Without background preload, only segments at most 3 past the current one are
            // prefetched.
            Log.d(TAG, "后台预加载被禁用且不在当前段附近，跳过预加载")
            return
        }
        
        // 动态调整预加载数量（智能预加载核心）
        var prefetchCount = if (playbackSpeed > 1.5) {
            // 高倍速：提前预加载更多段
            val boostedCount = (strategy.maxPrefetchSegments * 1.5).toInt()
            // For example, a maximum of 4 at a playbackSpeed over 1.5 gives 6.
            boostedCount
        } else {
            // 正常速度：使用基础预加载数
            strategy.maxPrefetchSegments
        }
        
        // 非激进模式：不超过基础预加载数
        if (!strategy.aggressiveMode) {
            // Outside aggressive mode, the boosted count is cut back to the maximum, so the boost
            // only matters in aggressive mode.
            prefetchCount = minOf(prefetchCount, strategy.maxPrefetchSegments)
        }
        
        Log.d(TAG, "实际预加载段数: $prefetchCount (播放速度=${"%.1f".format(playbackSpeed)}x)")
        
        // 实际执行预加载
        var submittedCount = 0
        for (i in 0 until prefetchCount) {
            val segmentIndexToLoad = startIndex + i
            
            // 检查是否到达文件末尾
            if (segmentIndexToLoad.toLong() * currentSegmentSize >= fileLength) {
                // For example, with 10,000,000 bytes and 4,194,304-byte segments, index 3 starts
                // at 12,582,912, which is past the end, so submission stops.
                Log.d(TAG, "到达文件末尾，停止预加载提交: segmentIndex=$segmentIndexToLoad")
                break
            }
            
            val cacheInfo = segmentCacheInfo[segmentIndexToLoad]
            // Incomplete records count as not cached, so they are queued again.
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
                // Pauses prefetch for this instance until a later cleanup finds enough space.
                isPreloadPaused = true
                break
            }
            
            // 提交预加载任务
            Log.d(TAG, "提交预加载任务: segment $segmentIndexToLoad")
            val future = sharedExecutor.submit {
                loadSegmentToDisk(segmentIndexToLoad)
            }
            // Recorded so readFromSegment can wait on the job and later calls skip it;
            // loadSegmentToDisk removes the entry when it finishes.
            prefetchFutures[segmentIndexToLoad] = future
            submittedCount++
        }
        
        Log.d(TAG, "预加载任务提交完成: 共 $submittedCount 个任务")
    }

    
    /**
     * 检查当前分段是否接近某个 segmentIndex
     */
    private fun isCurrentSegmentNear(segmentIndex: Int): Boolean {
        // Uses the live read position. Any index at or below the current segment plus 3 counts as
        // near, including earlier ones.
        val currentSegment = (currentPosition / currentSegmentSize).toInt()
        return segmentIndex <= currentSegment + 3  // 不超过当前段之后 3 段
    }

    
    /**
     * Prefetch job run on the pool. It indexes a segment already fully on disk, otherwise it
     * downloads the rest, and it always clears its prefetchFutures entry.
     */
    private fun loadSegmentToDisk(segmentIndex: Int) {
        Log.d(TAG, "loadSegmentToDisk: 开始加载段 $segmentIndex")
        
        // 检查是否已完成
        val existingInfo = segmentCacheInfo[segmentIndex]
        if (existingInfo?.isComplete == true) {
            Log.d(TAG, "loadSegmentToDisk: 段 $segmentIndex 已完成，跳过")
            return
        }
        
        try {
            // currentSegmentSize is read when the job runs, not when it was queued.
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
            // Same name that loadSegmentImmediate builds, so both find each other's files.
            val fileName = "segment_${segmentIndex}_${currentSegmentSize}_${effectiveCacheKey.take(8)}.cache"
            val cacheFile = File(cacheDir, fileName)
            
            // 检查是否已有缓存
            var existingBytes = if (cacheFile.exists()) cacheFile.length() else 0L
            if (cacheFile.exists()) {
                Log.d(TAG, "loadSegmentToDisk: 段 $segmentIndex 存在部分缓存: $existingBytes / $segmentLength bytes")
            }
            
            // Only an exact size match skips the download. A shorter file is resumed in append
            // mode; a longer one leads to a download of its negative remainder, which writes
            // nothing.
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
            // Runs on every path, so a finished or failed job no longer blocks readFromSegment or
            // a new prefetch.
            prefetchFutures.remove(segmentIndex)
        }
    }

    
    /**
     * Both values of force lead to the same call.
     */
    private fun cleanupCacheIfNeeded(force: Boolean = false) {
        // 清理统一交给 performSmartCleanup() 处理，force 不再区分
        performSmartCleanup()
    }

    
    /**
     * Removes the index record, access time and played flag, then deletes the segment file; a
     * failed delete is ignored.
     */
    private fun removeSegmentFromCache(segmentIndex: Int) {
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

    

    
    /**
     * Fetches exactly length bytes from currentPosition, copies them to the player, caches them
     * and advances the position. Any failure returns -1. For example, at 1,000 with length 500,
     * the range is bytes=1000-1499.
     */
    private fun readDirect(buffer: ByteArray, offset: Int, length: Int): Int {
        return try {
            val request = Request.Builder()
                .url(url!!)
                .header("Range", "bytes=$currentPosition-${currentPosition + length - 1}")
                .header("User-Agent", getUserAgent())
                .header("Accept-Encoding", "identity")
                .build()
            
            okHttpClient.newCall(request).execute().use { response ->
                if (response.code != 206 && !(response.code == 200 && currentPosition == 0L)) {
                    // A 200 carries the body from byte 0, which fits only a read that starts
                    // there.
                    throw Exception("HTTP ${response.code}")
                }
                val data = response.body?.byteStream()?.use { stream ->
                    val chunk = ByteArray(length)
                    var filled = 0
                    // Reads until the chunk is full or the stream ends, since one read may return
                    // fewer bytes.
                    while (filled < length) {
                        val n = stream.read(chunk, filled, length - filled)
                        if (n < 0) break
                        filled += n
                    }
                    // Trimmed to the bytes actually received.
                    chunk.copyOf(filled)
                }
                if (data != null && data.isNotEmpty()) {
                    val bytesRead = minOf(data.size, length)
                    System.arraycopy(data, 0, buffer, offset, bytesRead)
                    // Cached before the position advances, because currentPosition is the data's
                    // start offset.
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

    
    /**
     * Splits bytes taken at an absolute position across the segment files they cover. Each
     * segment's record is updated, and the metadata and manager entry are refreshed once per call.
     */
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
            
            // With an unknown length, segments are never cut short at the end of the file.
            val effectiveFileLength = if (fileLength > 0) fileLength else Long.MAX_VALUE
            Log.d(TAG, "saveToCache: 开始保存数据 pos=$dataStartPosition, len=$dataLength, cacheDir=${dir.absolutePath}, currentSegmentSize=$currentSegmentSize, fileLength=$fileLength, effectiveFileLength=$effectiveFileLength")
            
            // 根据数据实际范围计算应该覆盖的所有段
            val startSegment = (dataStartPosition / currentSegmentSize).toInt()
            // The last byte's segment; dataLength must be at least 1 for the range to make sense.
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
                // For example, 1,000 bytes at 4,194,000 with 4,194,304-byte segments: segment 0
                // gets data bytes 0 to 303 at offset 4,194,000, and segment 1 gets bytes 304 to
                // 999 at offset 0.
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
                // An existing record's file name is reused, so writes land in the file the index
                // already points to.
                val fileName = segmentCacheInfo?.fileName 
                    ?: "segment_${segmentIndex}_${currentSegmentSize}_${effectiveCacheKey.take(8)}.cache"
                val cacheFile = File(dir, fileName)
                
                Log.d(TAG, "saveToCache: 写入文件 ${cacheFile.absolutePath}, 偏移=$dataOffsetInSegment, 长度=$writeLength")
                
                // Data is only written where it joins the bytes already in the file, so no gap is left.
                if (dataOffsetInSegment > cacheFile.length()) {
                    // For example, a file holding 1,000 bytes does not take data meant for offset
                    // 5,000.
                    Log.d(TAG, "saveToCache: 段 $segmentIndex 写入位置不连续，跳过")
                    continue
                }
                RandomAccessFile(cacheFile, "rw").use { raf ->
                    raf.seek(dataOffsetInSegment.toLong())
                    raf.write(data, writeStart, writeLength)
                }
                
                // 更新段信息
                val fileSize = cacheFile.length()
                // Completeness is judged from file size alone; writes never leave a gap, so the
                // size counts only written bytes.
                val isNowComplete = fileSize >= segmentLength
                
                Log.d(TAG, "saveToCache: 段 $segmentIndex 写入完成, 文件大小=$fileSize, 期望大小=$segmentLength, 是否完整=$isNowComplete")
                
                // Incomplete records are stored too. readFromSegment reloads them, and
                // saveCacheMeta leaves them out.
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
                    // Only complete segments get an access time here.
                    cacheAccessOrder[segmentIndex] = System.nanoTime()
                    Log.d(TAG, "段 $segmentIndex 已完整缓存: ${cacheFile.absolutePath}")
                }
            }
            
            // 保存缓存元数据
            saveCacheMeta()
            
            // Runs after every call, so in single-stream mode the metadata and directory size are
            // rewritten on each read.
            updateVideoCacheManager()
            
        } catch (e: Exception) {
            Log.e(TAG, "保存到缓存失败: ${e.message}", e)
        }
    }

    
    /**
     * Reads from the open stream, copies the bytes into segment files and advances the position.
     * Errors are raised to the player as IOException.
     */
    private fun readSingleThread(buffer: ByteArray, offset: Int, length: Int): Int {
        return try {
            // With no stream open, -1 ends the input.
            val bytesRead = inputStream?.read(buffer, offset, length) ?: -1
            if (bytesRead > 0) {
                // 播放列表捕获：另存一份数据，同时照常写缓存
                if (isPlaylistCapture) playlistBuffer.write(buffer, offset, bytesRead)
                // saveToCache reads its array from index 0, so the slice is copied out of the
                // player's buffer.
                val data = ByteArray(bytesRead)
                System.arraycopy(buffer, offset, data, 0, bytesRead)
                saveToCache(data, currentPosition, bytesRead)
                currentPosition += bytesRead
                bytesRemaining -= bytesRead
            }
            bytesRead
        } catch (e: Exception) {
            Log.e(TAG, "单线程读取错误", e)
            // Unlike the segmented path, errors here go to the player.
            throw if (e is IOException) e else IOException(e)
        }
    }

    
    override fun getUri(): Uri? {
        // Null before open and after close.
        return uri
    }





    /**
     * Stops work and saves state before it clears anything. It also stores a captured playlist and
     * resets the instance so it can be opened again.
     */
    override fun close() {
        // Cleared first, so read returns end of input from now on.
        opened = false

        // 第一步：快速取消所有下载任务，不等待完成
        prefetchFutures.values.forEach { future ->
            try {
                // Interrupts running jobs without waiting for them to finish.
                future.cancel(true)
            } catch (e: Exception) {
                // 忽略取消异常
            }
        }
        prefetchFutures.clear()

        // 第二步：保存缓存元数据
        saveCacheMeta()
        // Must come before the index is cleared, because the metadata is built from
        // segmentCacheInfo.
        updateVideoCacheManager()

        // 第三步：清理临时数据结构（快速操作）
        segmentCacheInfo.clear()
        // After this, a reopen rebuilds the index only from cache.meta.
        cacheAccessOrder.clear()
        playedSegments.clear()

        // 第四步：关闭文件流
        try { inputStream?.close() } catch (e: Exception) { }
        inputStream = null

        // HLS缓存流关闭
        try { hlsCacheInputStream?.close() } catch (e: Exception) { }
        hlsCacheInputStream = null

        try { hlsCacheOutputStream?.close() } catch (e: Exception) { }
        // An unfinished HLS stream copy is discarded, so a partial segment never appears under its
        // cache name.
        hlsCacheOutputStream = null
        hlsCacheTmpFile?.delete()
        hlsCacheTmpFile = null

        // 从活跃集移除
        ownedActiveSegmentUrl?.let { hlsActiveSegmentUrls.remove(it) }
        // Releases only a claim this instance made itself in open.
        ownedActiveSegmentUrl = null

        // 第五步：保存 playlist（同步）
        if (isPlaylistCapture && playlistBuffer.size() > 0 && masterCacheKey.isNotEmpty()) {
            // Stored only with a master key, under which later segment opens look up their
            // position.
            try {
                val url = uri?.toString() ?: ""
                // Decoded as UTF-8 text.
                val content = playlistBuffer.toString("UTF-8")
                storeHlsPlaylist(masterCacheKey, url, content)
            } catch (e: Exception) {
                Log.w("MultiThreadHttpDS", "存储playlist失败: ${e.message}")
            }
        }
        // Emptied for the next open.
        playlistBuffer.reset()
        isPlaylistCapture = false

        // 清理状态
        url = null
        uri = null
        bytesRemaining = 0L
        currentPosition = 0L
        fileLength = 0L
        // The remaining fields return to their initial values, so the next open starts clean.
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
            // Stops strategy updates for this instance.
            NetworkUtils.removeListener(it)
        }
        listenerKey = null
    }


    fun release() {
        // Same as close.
        close()
    }


    /**
     * The function startHlsPrefetchRound also uses, so names computed here and there agree.
     */
    private fun generateCacheKey(urlString: String): String = VideoCacheManager.generateCacheKey(urlString)


    /**
     * Lowercase hex of the MD5 digest of the string's default-charset bytes: 32 characters.
     */
    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        return digest.digest(input.toByteArray()).joinToString("") {
            "%02x".format(it)
        }
    }


    private fun getUserAgent(): String = "EvdaNex-App/1.0 (Android; MultiThreadHttpDataSource)"





    /**
     * Rewrites cache.meta from scratch with a header and one comma-separated row per complete
     * segment: index, file name, start, end, creation time, played flag. For example:
     * 2,segment_2_4194304_<key>.cache,8388608,10000000,<time>,false.
     */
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
                            appendLine("$index,${info.fileName},${info.startPosition},${info.endPosition},${info.createTime},${info.isPlayed}")
                        }
                    }
                }
                // Replaces the whole file each time.
                meta.writeText(content)
            }
        } catch (e: Exception) {
            Log.w("MultiThreadHttpDS", "保存缓存元数据失败: ${e.message}")
        }
    }


    /**
     * Rebuilds segmentCacheInfo from cache.meta. Rows whose file is missing or empty are skipped,
     * and recorded ends are adjusted to the real file size.
     */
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
                            line.startsWith("#") -> {
                                // Only a comment line containing Segments starts the rows; the
                                // first header line does not.
                                if (line.contains("Segments")) {
                                    inSegments = true
                                    Log.d("MultiThreadHttpDS", "loadCacheMeta: 进入段数据区域")
                                }
                            }
                            line.startsWith("url=") -> {
                                // The saved URL is only logged; rows are accepted whichever URL
                                // wrote them into this directory.
                                val metaUrl = line.substringAfter("=")
                                Log.d("MultiThreadHttpDS", "loadCacheMeta: 元数据中的URL=$metaUrl")
                            }
                            line.startsWith("fileLength=") -> {
                                val metaFileLength = line.substringAfter("=").toLongOrNull() ?: 0L
                                Log.d("MultiThreadHttpDS", "loadCacheMeta: 元数据中的文件长度=$metaFileLength")
                            }
                            line.startsWith("segmentSize=") -> {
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
                            // Rows must come after the Segments marker and contain a comma.
                            inSegments && line.contains(",") -> {
                                val parts = line.split(",")
                                // Fewer than 4 fields are ignored without a log.
                                if (parts.size >= 4) {
                                    try {
                                        val index = parts[0].toInt()
                                        val fileName = parts[1]
                                        val start = parts[2].toLong()
                                        val end = parts[3].toLong()
                                        // Older rows without creation time or played flag get the
                                        // current time and false.
                                        val createTime = parts.getOrNull(4)?.toLongOrNull() ?: System.currentTimeMillis()
                                        val isPlayed = parts.getOrNull(5)?.toBoolean() ?: false

                                        val file = File(cacheDir, fileName)
                                        val expectedSize = end - start
                                        // File.length() returns 0 for a missing file, so the
                                        // existence check below guards both cases.
                                        val actualSize = file.length()

                                        // 检查文件是否存在且不为空
                                        // 大小不匹配时不跳过段
                                        if (file.exists() && actualSize > 0) {
                                            // 即使大小不完全匹配，也尝试加载段
                                            val finalEnd = if (actualSize == expectedSize) {
                                                end
                                            } else {
                                                // The end is set to start plus the real size, so
                                                // reads stay within the file.
                                                Log.d("MultiThreadHttpDS", "loadCacheMeta: 段 ${index} 大小不匹配但接受缓存: expected=${expectedSize}, actual=$actualSize, fileName=$fileName")
                                                // 使用实际文件大小作为结束位置，确保缓存可用
                                                start + actualSize
                                            }

                                            // Restored rows always count as complete; only
                                            // complete rows are ever saved.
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
                                        // A bad number fails only its own row.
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


    /**
     * Reports completed and estimated total segments plus the real directory size to the manager,
     * under the master key when set.
     */
    private fun updateVideoCacheManager() {
        // 计算实际完成的段数量
        val completedSegments = segmentCacheInfo.count { it.value.isComplete }

        // 计算总段数（通过文件长度和段大小计算）
        val totalSegments = ((fileLength / currentSegmentSize).toInt()) + 1

        // 计算实际缓存大小（通过文件系统）
        val actualCacheSize = cacheDir?.let { calculateDirSize(it) } ?: 0L

        // 使用master_cache_key如果存在，否则使用视频URL的缓存键
        val recordCacheKey = masterCacheKey.takeIf { it.isNotEmpty() } ?: cacheKey
        // Total is fileLength / segment size + 1. For example, 10,000,000 bytes with
        // 4,194,304-byte segments gives 3. The directory walk runs on every call.
        VideoCacheManager.updateCacheEntry(recordCacheKey, totalSegments, completedSegments, actualCacheSize)
    }


    /**
     * 设置HLS相关的影片信息（用于缓存管理）
     */
    fun setVideoInfo(name: String, source: String, episode: String) {
        // Read by open when it registers the entry, so it must be called before open.
        this.videoName = name
        this.sourceName = source
        this.episodeName = episode
        Log.d("MultiThreadHttpDS", "设置影片信息: videoName=$name, sourceName=$source, episodeName=$episode")
    }


    /**
     * 设置主影片的缓存键
     */
    fun setMasterCacheKey(key: String) {
        // Must be set before open to affect the directory, HLS detection and prefetch.
        this.masterCacheKey = key
        Log.d("MultiThreadHttpDS", "设置主影片缓存键: masterCacheKey=$key")
    }


    /**
     * 设置当前播放位置，用于智能清理
     */
    fun setCurrentPlaybackPosition(position: Long) {
        // The position is a byte offset. The segmented read path continues from it, and cleanup
        // then runs against the new current segment.
        currentPosition = position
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
        // Counts segments marked played since the last close.
        return playedSegments.size
    }


    /**
     * 获取缓存段统计信息
     */
    fun getSegmentStats(): SegmentStats {
        // Here the total is the number of indexed segments, not the estimate sent to the manager.
        return SegmentStats(
            totalSegments = segmentCacheInfo.size,
            completedSegments = segmentCacheInfo.count { it.value.isComplete },
            playedSegments = playedSegments.size,
            currentSegment = currentSegmentIndex,
            cacheSize = cacheDir?.let { calculateDirSize(it) } ?: 0L
        )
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
                // For example, 30 hits and 10 misses give 0.75.
                cacheHits.toFloat() / (cacheMisses + cacheHits)
            } else {
                0f
            }

        // 平均读取耗时
        val averageReadTimeMs: Long
            get() = if (readCount > 0) {
                // Integer milliseconds per timed read.
                totalReadTime / readCount
            } else {
                0L
            }

        /**
         * Counts one hit and its byte count.
         */
        fun recordCacheHit(bytes: Int) {
            cacheHits++
            bytesReadFromCache += bytes
        }

        /**
         * Counts one miss and the bytes it downloaded.
         */
        fun recordCacheMiss(bytes: Int) {
            cacheMisses++
            bytesDownloaded += bytes
        }
    }


    /**
     * endPosition is exclusive, so endPosition - startPosition is the expected file size.
     */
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


    /**
     * Resolved absolute segment URIs in playlist order, for the media playlist at playlistUrl.
     */
    data class HlsPlaylistInfo(
        val playlistUrl: String,
        val segments: List<String>
    )


    /**
     * Snapshot that getSegmentStats returns.
     */
    data class SegmentStats(
        val totalSegments: Int,
        val completedSegments: Int,
        val playedSegments: Int,
        val currentSegment: Int,
        val cacheSize: Long
    )


    /**
     * Keeps the last 10 (time, bytes) samples of cached reads and decides whether the segment size
     * should grow or shrink.
     */
    inner class SpeedTracker {
        /**
         * Set by start(); used only for the average speed.
         */
        private var startTime = 0L
        /**
         * Oldest sample first; trimmed to maxSamples.
         */
        private val samples = ArrayDeque<Pair<Long, Long>>()
        /**
         * Total bytes since start().
         */
        private var totalBytes = AtomicLong(0)
        private val maxSamples = 10

        /**
         * Called by open on the segmented path; clears earlier samples.
         */
        fun start() {
            startTime = System.currentTimeMillis()
            totalBytes.set(0)
            samples.clear()
        }

        /**
         * Every call also reports the bytes to NetworkUtils.
         */
        fun addBytes(bytes: Int) {
            val now = System.currentTimeMillis()
            totalBytes.addAndGet(bytes.toLong())
            samples.addLast(Pair(now, bytes.toLong()))
            // Drops the oldest samples until 10 remain.
            while (samples.size > maxSamples) {
                samples.removeFirst()
            }
            // 上报网络速度监控下载字节数
            NetworkUtils.recordDownloadedBytes(bytes.toLong())
        }

        /**
         * The first sample's bytes are left out because they arrived before the first timestamp.
         * For example, 1 MB at 0, 500 and 1,000 ms gives 2 MB over 1 second, or 2.0.
         */
        fun getCurrentSpeedMbps(): Double {
            // With fewer than two samples the speed is 0.0, which shouldDecreaseSegmentSize counts
            // as slow.
            if (samples.size < 2) return 0.0
            val timeSpan = (samples.last().first - samples.first().first) / 1000.0
            val totalBytes = samples.drop(1).sumOf { it.second }
            return if (timeSpan > 0) (totalBytes / 1024.0 / 1024.0) / timeSpan else 0.0
        }

        fun getAverageSpeedMbps(): Double {
            // Whole-run average from start(), in MB per second.
            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
            return if (elapsed > 0) (totalBytes.get() / 1024.0 / 1024.0) / elapsed else 0.0
        }

        /**
         * More than 10 MB/s allows a larger segment size.
         */
        fun shouldIncreaseSegmentSize(): Boolean = getCurrentSpeedMbps() > 10.0
        /**
         * Less than 2 MB/s calls for a smaller one.
         */
        fun shouldDecreaseSegmentSize(): Boolean = getCurrentSpeedMbps() < 2.0
    }
}
