package com.evdanex.video.utils

import android.net.Uri
import android.util.Log
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Media3 data source. HLS segments are cached one file per segment. Other URLs are downloaded in
 * segments on the shared pool when their length is known and at least MULTI_THREAD_MIN_SIZE;
 * otherwise they use one HTTP stream.
 */
class MultiThreadHttpDataSource : BaseDataSource(/* isNetwork = */ true) {

    // HLS 预取轮次：可整体取消，并记录本轮提交的预取任务（分片 URL -> Future）
    class HlsPrefetchRound {
        val cancelled = java.util.concurrent.atomic.AtomicBoolean(false)
        val tasks = ConcurrentHashMap<String, java.util.concurrent.Future<*>>()
    }

    companion object {
        private const val TAG = "MultiThreadHttpDS"

        // 多线程配置
        private const val THREAD_COUNT = 16
        private const val DEFAULT_SEGMENT_SIZE = 4 * 1024 * 1024  // 默认4MB
        private const val MIN_SEGMENT_SIZE = 2 * 1024 * 1024       // 最小2MB
        private const val MAX_SEGMENT_SIZE = 8 * 1024 * 1024       // 最大8MB
        private const val MAX_RETRY_COUNT = 3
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
        private const val READ_TIMEOUT = 30L              // 读取超时秒

        // User-Agent
        private const val HTTP_USER_AGENT =
            "EvdaNex-App/1.0 (Android; MultiThreadHttpDataSource)"

        // 全局缓存目录
        private var globalCacheDir: File? = null

        /**
         * Volatile so writes from one thread are seen by reader and prefetch threads.
         */
        @Volatile
        private var hlsActiveMasterKey: String? = null

        @Volatile
        private var isHlsPreloadPaused: Boolean = false

        // 全局共享的 OkHttp 客户端（所有实例共享）
        private val okHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(THREAD_COUNT, 5L, TimeUnit.MINUTES))
                .dispatcher(Dispatcher().apply {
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
            // Daemon threads do not keep the process alive. Names use nanoTime % 10000 and are not
            // guaranteed unique.
            java.util.concurrent.Executors.newFixedThreadPool(THREAD_COUNT) { r ->
                Thread(r, "HTTP-Multi-${System.nanoTime() % 10000}").apply {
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

        private val hlsPrefetchRounds = ConcurrentHashMap<String, HlsPrefetchRound>()

        // 正在被播放器下载的 HLS 分片 URL 集合
        private val hlsActiveSegmentUrls =
            java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        // HLS 播放列表最大条目数
        private const val HLS_PLAYLIST_MAX_ENTRIES = 8
    }

    private var inputStream: InputStream? = null
    private var uri: Uri? = null
    private var url: URL? = null
    private var fileLength: Long = 0
    private var currentPosition: Long = 0
    private var bytesRemaining: Long = 0
    private var opened = false
    private var cacheKey: String = ""      // 当前 URL 的缓存键
    private var masterCacheKey: String = ""  // 整集共享的缓存目录键
    private var videoName: String = ""      // 视频名称
    private var sourceName: String = ""     // 源名称
    private var episodeName: String = ""    // 集数名称

    // 网络监听器相关
    private var listenerKey: String? = null
    private var preloadStrategy: NetworkUtils.PreloadStrategy? = null

    private var isPreloadPaused = false  // 预加载暂停标志

    // 多线程相关变量
    private var useMultiThread: Boolean = true
    private var currentSegmentIndex: Int = 0
    private var currentSegmentSize: Int = DEFAULT_SEGMENT_SIZE

    // 网速测量
    private val speedTracker = SpeedTracker()

    private var playbackSpeed: Double = 1.0

    // 内存中的分段缓存信息
    private val segmentCacheInfo = ConcurrentHashMap<Int, SegmentCacheInfo>()
    private val cacheAccessOrder = ConcurrentHashMap<Int, Long>()
    private val playedSegments = ConcurrentHashMap<Int, Boolean>()  // 已播放切片
    private val cacheLock = Object()

    // 预加载任务管理
    private val prefetchFutures = ConcurrentHashMap<Int, Future<*>>()

    // HLS切片缓存文件
    private var hlsCacheFile: File? = null
    private var hlsCacheOutputStream: FileOutputStream? = null
    private var hlsCacheInputStream: InputStream? = null

    // 当前实例登记到 hlsActiveSegmentUrls 的分片 URL
    private var ownedActiveSegmentUrl: String? = null

    // 缓存目录
    private var cacheDir: File? = null

    // 缓存元数据
    private var cacheMetaFile: File? = null

    // 最后清理时间 + 播放位置追踪
    private var lastCleanupTime: Long = 0
    private var lastReadPosition: Long = 0  // 上次读取位置
    private var lastReadTime: Long = 0       // 上次读取时间
    private val cleanupIntervalMs: Long = 1000L  // 清理间隔
    private val maxSegmentsPerCleanup: Int = 4   // 每次清理最大切片数

    // HLS切片标记，用于区分切片和m3u8播放列表
    private var isHLSSegment: Boolean = false
    // M3U8 播放列表捕获标记
    private var isPlaylistCapture: Boolean = false

    private val playlistBuffer = ByteArrayOutputStream()

    // 网络监听器
    private val networkListener = object : NetworkUtils.NetworkStateListener {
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
        fun onCacheStatsUpdated(stats: CacheStats)
        fun onCacheEvent(event: String, message: String)
        fun onDownloadSpeedUpdated(speedMbps: Double)
    }

    private var statsCallback: CacheStatsCallback? = null


    fun setCacheStatsCallback(callback: CacheStatsCallback?) {
        statsCallback = callback
    }

    /**
     * 获取缓存统计信息
     */
    fun getCacheStats(): CacheStats = cacheStats

    override fun open(dataSpec: DataSpec): Long {
        val openStart = System.currentTimeMillis()
        val urlString = dataSpec.uri.toString()
        Log.d(TAG, "打开: ${dataSpec.uri}, position=${dataSpec.position}")
        uri = dataSpec.uri
        // Throws before any cache state changes if the URI is not a valid URL.
        url = URL(uri.toString())

        // 生成缓存键（用于区分不同文件）
        cacheKey = generateCacheKey(urlString)

        // 是否为 M3U8 播放列表
        val isM3U8 = urlString.endsWith(".m3u8", ignoreCase = true)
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

        // With a null globalCacheDir the directory resolves as a relative path.
        cacheDir = File(globalCacheDir, dirKey).apply {
            if (!exists()) {
                Log.d(TAG, "创建缓存目录: ${this.absolutePath}")
                this.mkdirs()
            } else {
                Log.d(TAG, "使用已有缓存目录: ${this.absolutePath}")
            }
        }

        Log.d(TAG, "打开DataSource: url=$urlString, cacheKey=$cacheKey, masterCacheKey=$masterCacheKey, dirKey=$dirKey, isHLSSegment=$isHLSSegment")

        val metaFile = File(cacheDir, "cache.meta")
        cacheMetaFile = metaFile
        Log.d(TAG, "元数据文件路径: ${metaFile.absolutePath}, 是否存在=${metaFile.exists()}")
        loadCacheMeta()
        Log.d(TAG, "加载缓存后内存中已有段数: ${segmentCacheInfo.size}")

        // 注册缓存到 VideoCacheManager（用于跟踪缓存状态和元数据）
        val effectiveMasterKey = if (masterCacheKey.isNotEmpty()) masterCacheKey else cacheKey
        VideoCacheManager.registerCacheEntry(effectiveMasterKey, urlString, videoName, sourceName, episodeName)
        Log.d(TAG, "注册缓存: registrationKey=$effectiveMasterKey, masterCacheKey=$masterCacheKey, videoName=$videoName, sourceName=$sourceName, episodeName=$episodeName")

        // HLS切片不使用分段缓存，直接简单文件缓存
        if (isHLSSegment) {
            Log.d(TAG, "HLS切片模式: 使用简单文件缓存, 当前活动DataSource数=${activeDataSourceCount.get() + 1}")
            useMultiThread = false  // 禁用多线程下载

            // HLS 切片缓存文件
            val hlsCacheFileName = "hls_${cacheKey.take(16)}.cache"
            val cacheFile = File(cacheDir, hlsCacheFileName)

            // 异步触发后续切片预取
            triggerHlsPrefetchAsync(urlString)

            // 先检查缓存，再等待预取
            if (cacheFile.exists() && cacheFile.length() > 0) {
                // 缓存命中：直接使用缓存
                Log.d(TAG, "HLS切片缓存命中: ${cacheFile.absolutePath}, 大小=${cacheFile.length()}, URL=${urlString.take(50)}...")
                openHlsCacheForRead(cacheFile, dataSpec.position)
            } else {
                // 缓存未命中：等待预取或自行下载
                Log.d(TAG, "HLS切片缓存未命中，从网络加载: ${urlString.take(50)}...")
                val waited = waitForHlsSegmentPrefetch(urlString, cacheFile)
                if (waited) {
                    // 等到了就读缓存
                    Log.d(TAG, "在途预取已完成，直接使用缓存: ${urlString.take(50)}...")
                    openHlsCacheForRead(cacheFile, dataSpec.position)
                } else {
                    // 预取未就绪，自行下载
                    // 登记正在下载的分片 URL，先尝试多连接并行下载
                    if (hlsActiveSegmentUrls.add(urlString)) ownedActiveSegmentUrl = urlString
                    val parallelSuccess = try { downloadHlsSegmentParallel(urlString, cacheFile) } catch (e: Exception) {
                        Log.w(TAG, "HLS段分片并行下载异常，回退单连接: ${e.message}")
                        false
                    }
                    // The entry is released only after the parallel download succeeds. On the
                    // fallback path ownedActiveSegmentUrl stays set while the single stream
                    // downloads.
                    if (parallelSuccess) {
                        val owned = ownedActiveSegmentUrl
                        if (owned != null) hlsActiveSegmentUrls.remove(owned)
                        ownedActiveSegmentUrl = null
                        cacheStats.recordCacheMiss(cacheFile.length().toInt())
                        openHlsCacheForRead(cacheFile, dataSpec.position)
                    } else {
                        // 回退到单连接，边读边写入缓存文件
                        val inputStream = openHttpConnection(dataSpec.position)
                        this.inputStream = inputStream
                        hlsCacheFile = cacheFile
                        // FileOutputStream truncates any existing file, so a partial cache file is
                        // overwritten from the start.
                        hlsCacheOutputStream = FileOutputStream(cacheFile)
                        fileLength = -1  // -1 表示未知长度
                        bytesRemaining = -1  // -1 表示未知长度
                    }
                }
            }

            // The counter is raised once per successful open in each branch.
            currentPosition = dataSpec.position
            // 增加活动DataSource计数
            activeDataSourceCount.incrementAndGet()
        } else {
            // 非HLS切片：使用多线程分段缓存逻辑

            // 获取 Content-Length
            fileLength = getContentLength(urlString)

            activeDataSourceCount.incrementAndGet()
            // 初始化读取位置
            currentPosition = dataSpec.position

            // 指定了长度时不超过剩余文件长度
            bytesRemaining = if (dataSpec.length > 0) {
                // Never claims more than the file still holds. Example: fileLength 10 MB, position
                // 4 MB, requested 8 MB gives 6 MB. An unknown length (-1) makes this negative, so
                // open() reports -1.
                minOf(dataSpec.length, fileLength - currentPosition)
            } else {
                fileLength - currentPosition
            }

            // 检查是否支持多线程下载且文件足够大
            val supportsRange = fileLength > 0 && fileLength != -1L
            val isLargeFile = fileLength >= MULTI_THREAD_MIN_SIZE
            useMultiThread = supportsRange && isLargeFile

            Log.d(TAG, "多线程启用检查: useMultiThread=$useMultiThread, fileLengthValid=$supportsRange, fileSizeEnough=$isLargeFile, fileLength=$fileLength, MULTI_THREAD_MIN_SIZE=$MULTI_THREAD_MIN_SIZE, 文件大小=${fileLength / 1024 / 1024}MB")

            // 获取预加载策略
            preloadStrategy = NetworkUtils.getPreloadStrategy()
            Log.d(TAG, "预加载策略: maxPrefetch=${preloadStrategy?.maxPrefetchSegments}, aggressive=${preloadStrategy?.aggressiveMode}, enableBackground=${preloadStrategy?.enableBackgroundPreload}")

            // 注册网络状态监听器
            listenerKey = "MultiThreadHttpDataSource_${instanceCounter.incrementAndGet()}"
            Log.d(TAG, "注册网络监听器: $listenerKey")
            NetworkUtils.addListener(listenerKey!!, networkListener)

            if (useMultiThread) {
                // 根据文件大小和预加载策略计算切片大小
                currentSegmentSize = calculateSegmentSize()

                // 初始化当前切片index
                currentSegmentIndex = (currentPosition / currentSegmentSize).toInt()

                // 启动网速测量
                speedTracker.start()

                Log.d(TAG, "多线程模式初始化完成: currentSegmentIndex=$currentSegmentIndex, currentSegmentSize=$currentSegmentSize")

                // 同步加载当前段
                val segmentLoaded = loadSegmentImmediate(currentSegmentIndex)
                Log.d(TAG, "当前段 $currentSegmentIndex 加载状态: $segmentLoaded")

                // 预加载段数为 0 或预加载已暂停时不预加载
                val maxPrefetch = preloadStrategy?.maxPrefetchSegments ?: 0

                Log.d(TAG, "检查预加载条件: maxPrefetch=$maxPrefetch, isPreloadPaused=$isPreloadPaused, 当前段索引=${currentSegmentIndex}, 下一段=${currentSegmentIndex + 1}")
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
                inputStream = openHttpConnection(currentPosition)
            }
        }

        opened = true
        val openTime = System.currentTimeMillis() - openStart
        Log.d(TAG, "打开完成: 用时${openTime}ms, 段大小=${currentSegmentSize / 1024 / 1024}MB, useMultiThread=$useMultiThread, 内存中缓存段数=${segmentCacheInfo.size}, isHLSSegment=$isHLSSegment")

        // 剩余长度未知时返回 -1
        return if (bytesRemaining > 0) bytesRemaining else -1L
    }

    /**
     * 触发 HLS 分片预取：异步提交到 sharedExecutor，不阻塞。
     */
    private fun triggerHlsPrefetchAsync(currentUrl: String) {
        val masterKey = masterCacheKey
        // Prefetch needs a master key, a cache directory and a positive count. Otherwise it is
        // silently skipped.
        if (masterKey.isEmpty()) return
        val dir = cacheDir ?: return
        val count = getHlsPrefetchCount()
        if (count <= 0) return
        // Runs on the shared pool so open() is not blocked by playlist parsing or downloads.
        sharedExecutor.execute {
            startHlsPrefetchRound(masterKey, currentUrl, dir, count)
        }
    }

    /**
     * 打开HLS切片的本地缓存文件用于播放
     */
    private fun openHlsCacheForRead(cacheFile: File, position: Long) {
        hlsCacheFile = cacheFile
        hlsCacheInputStream = cacheFile.inputStream()
        if (position > 0) {
            hlsCacheInputStream?.skip(position)
        }
        // 设置 fileLength 和 bytesRemaining
        fileLength = cacheFile.length()
        // A position past the file end makes this negative.
        bytesRemaining = fileLength - position
    }

    /**
     * 根据文件大小和预加载策略计算切片大小
     */
    private fun calculateSegmentSize(): Int {
        // 根据文件大小调整基础切片大小
        val baseSize = when {
            // The bounds are strict, so a file of exactly 500 MB gets the 4 MB default and one of
            // exactly 100 MB gets 2 MB.
            fileLength > 500 * 1024 * 1024 -> MAX_SEGMENT_SIZE  // 大文件使用大切片
            fileLength > 100 * 1024 * 1024 -> DEFAULT_SEGMENT_SIZE  // 中等文件使用默认切片
            else -> MIN_SEGMENT_SIZE  // 小文件使用小切片
        }

        // 根据预加载策略调整
        val multiplier = preloadStrategy?.segmentSizeMultiplier ?: 1.0f
        val adjustedSize = (baseSize * multiplier).toInt()
        Log.d(TAG, "calculateSegmentSize: baseSize=${baseSize / 1024 / 1024}MB, multiplier=$multiplier, adjustedSize=${adjustedSize / 1024 / 1024}MB")

        // 限制在最小与最大切片大小之间
        return adjustedSize.coerceIn(MIN_SEGMENT_SIZE, MAX_SEGMENT_SIZE)
    }
}
