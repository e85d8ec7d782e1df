/*
 * Keeps small thumbnails of files on SMB servers in an in-memory LRU cache, sized by bitmap bytes
 * and keyed by a hash of host, port and path. The two loaders first check the cache and skip files
 * already marked as loading. Otherwise they mark the key in a mutex-guarded map, decode and shrink
 * the image or first video frame to fit 200x200, store the result and clear the mark in a
 * non-cancellable finally. A failed load returns null and leaves nothing cached, so a later call
 * tries the file again.
 */
package com.evdanex.video.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 缩略图缓存管理器
 * 
 * 功能：
 * 1. 内存缓存实现
 * 2. 缓存键生成策略
 * 3. 缓存大小限制和清理
 * 4. 并发访问安全
 */
class ThumbnailCacheManager private constructor() {
    
    companion object {
        private const val TAG = "ThumbnailCacheManager"
        private const val MAX_CACHE_SIZE = 50 * 1024 * 1024 // 50MB
        private const val MAX_THUMBNAIL_WIDTH = 200
        private const val MAX_THUMBNAIL_HEIGHT = 200
        private const val VIDEO_THUMBNAIL_TIMEOUT = 5000L // 5秒超时

        @Volatile
        private var INSTANCE: ThumbnailCacheManager? = null

        fun getInstance(): ThumbnailCacheManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ThumbnailCacheManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 内存缓存实现
     */
    private val memoryCache: LruCache<String, Bitmap>
    
    /**
     * 正在加载的缩略图任务
     */
    private val loadingTasks = mutableMapOf<String, Boolean>()
    /**
     * Guards loadingTasks, a plain map shared by concurrent loaders. The cache itself needs no
     * lock here because LruCache synchronizes its own operations.
     */
    private val loadingMutex = Mutex()
    
    init {
        // 设置内存缓存大小（最大50MB）
        val maxMemory = Runtime.getRuntime().maxMemory()
        // One eighth of the heap limit, capped at MAX_CACHE_SIZE: a 256 MB heap gives 32 MB, while
        // a 512 MB heap gives 64 MB, which is capped to 50 MB.
        val cacheSize = (maxMemory / 8).toInt().coerceAtMost(MAX_CACHE_SIZE)

        memoryCache = object : LruCache<String, Bitmap>(cacheSize) {
            // Counting bytes instead of entries makes the cache limit a byte budget. For example,
            // a 200x150 RGB_565 thumbnail counts as 60,000 bytes.
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount
            }
        }
    }
    
    /**
     * 生成缓存键
     * @param server SMB服务器配置
     * @param path 文件路径
     * @return 缓存键
     */
    private fun generateCacheKey(server: SmbServer, path: String): String {
        // The same path on a different host or port yields a different key, so servers never share
        // entries.
        return hashString("${server.host}:${server.port}:$path")
    }
    
    /**
     * 计算字符串的SHA-256哈希值
     */
    private fun hashString(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
        // Each digest byte becomes two hex digits, giving a 64-character key for SHA-256.
        return bytes.joinToString("") { "%02x".format(it) }
    }
    
    /**
     * 从内存缓存获取缩略图
     * @param server SMB服务器配置
     * @param path 文件路径
     * @return 缩略图Bitmap，如果不存在则返回null
     */
    fun getThumbnailFromCache(server: SmbServer, path: String): Bitmap? {
        val key = generateCacheKey(server, path)
        return memoryCache.get(key)
    }
    
    /**
     * 将缩略图放入内存缓存
     * @param server SMB服务器配置
     * @param path 文件路径
     * @param bitmap 缩略图Bitmap
     */
    fun putThumbnailToCache(server: SmbServer, path: String, bitmap: Bitmap) {
        val key = generateCacheKey(server, path)
        memoryCache.put(key, bitmap)
    }
    
    /**
     * 检查是否正在加载缩略图
     * @param server SMB服务器配置
     * @param path 文件路径
     * @return 是否正在加载
     */
    suspend fun isLoading(server: SmbServer, path: String): Boolean {
        val key = generateCacheKey(server, path)
        // A key that is absent counts as not loading; setLoading(false) removes the key instead of
        // storing false.
        return loadingMutex.withLock {
            loadingTasks[key] ?: false
        }
    }
    
    /**
     * 设置加载状态
     * @param server SMB服务器配置
     * @param path 文件路径
     * @param loading 是否正在加载
     */
    suspend fun setLoading(server: SmbServer, path: String, loading: Boolean) {
        val key = generateCacheKey(server, path)
        loadingMutex.withLock {
            if (loading) {
                loadingTasks[key] = true
            } else {
                loadingTasks.remove(key)
            }
        }
    }
    
    /**
     * 加载图片缩略图
     * @param server SMB服务器配置
     * @param item 文件项
     * @param smbClient SMB客户端
     * @return 缩略图Bitmap，如果加载失败则返回null
     */
    suspend fun loadImageThumbnail(
        server: SmbServer,
        item: SmbFileItem,
        smbClient: SmbClient
    ): Bitmap? = withContext(Dispatchers.IO) {
        
        // 检查缓存
        getThumbnailFromCache(server, item.path)?.let { return@withContext it }
        
        // 检查是否正在加载
        if (isLoading(server, item.path)) {
            // Another coroutine is already decoding this file, so the caller gets null rather than
            // a second download.
            return@withContext null
        }
        
        // 设置加载状态
        setLoading(server, item.path, true)
        
        // Declared outside try so finally can close a stream left open by an exception. Each
        // successful close resets it to null so it is not closed twice.
        var inputStream: InputStream? = null
        try {
            // 第一次读取：获取图片尺寸
            inputStream = smbClient.downloadFile(server, item.path).getOrThrow()
            val options = BitmapFactory.Options().apply {
                // With this flag, the decode only fills outWidth/outHeight and returns no bitmap.
                // The stream is then used up, which is why the file is downloaded a second time.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            inputStream = null
            
            // 计算压缩比例
            val sampleSize = calculateInSampleSize(
                options.outWidth,
                options.outHeight,
                MAX_THUMBNAIL_WIDTH,
                MAX_THUMBNAIL_HEIGHT
            )
            
            // 第二次读取：根据压缩比例解码
            inputStream = smbClient.downloadFile(server, item.path).getOrThrow()
            val decodeOptions = BitmapFactory.Options().apply {
                // Example: a 4000x3000 image gets a sample size of 8 and decodes at 500x375, which
                // createThumbnail then scales to 200x150.
                inSampleSize = sampleSize
                // Uses 2 bytes per pixel instead of 4, halving what each cached entry counts
                // against the budget.
                inPreferredConfig = Bitmap.Config.RGB_565 // 节省内存
            }
            val bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions)
            inputStream.close()
            inputStream = null
            
            // 创建缩略图（如果需要进一步缩放）
            val thumbnail = if (bitmap != null) {
                // When the coroutine was cancelled during the decode, nothing is scaled or cached
                // and null is returned.
                if (this@withContext.isActive) {
                    // The scaled copy is cached. The full decode is recycled only when
                    // createThumbnail returned a new bitmap, never when the cached object is the
                    // same one.
                    createThumbnail(bitmap, MAX_THUMBNAIL_WIDTH, MAX_THUMBNAIL_HEIGHT)
                        .also { putThumbnailToCache(server, item.path, it) }
                        .also { if (it != bitmap) bitmap.recycle() }
                } else {
                    null
                }
            } else {
                null
            }
            
            thumbnail
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not turn it into an
            // ordinary null result.
            throw e
        } catch (e: Exception) {
            // A failed download (getOrThrow) or decode error turns into a null result, and nothing
            // is cached.
            null
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
                // 忽略关闭流时的异常
            }
            // NonCancellable lets the mutex be taken even after cancellation; otherwise the key
            // could stay marked and every later load would return null.
            withContext(NonCancellable) { setLoading(server, item.path, false) }
        }
    }
    
    /**
     * 加载视频缩略图
     * @param server SMB服务器配置
     * @param item 文件项
     * @param smbClient SMB客户端
     * @return 缩略图Bitmap，如果加载失败则返回null
     */
    suspend fun loadVideoThumbnail(
        server: SmbServer,
        item: SmbFileItem,
        smbClient: SmbClient
    ): Bitmap? = withContext(Dispatchers.IO) {
        
        // 检查缓存
        getThumbnailFromCache(server, item.path)?.let { return@withContext it }

        // 检查是否正在加载
        if (isLoading(server, item.path)) {
            return@withContext null
        }

        // 设置加载状态
        setLoading(server, item.path, true)

        var retriever: MediaMetadataRetriever? = null
        var dataSource: SmbMediaDataSource? = null

        try {
            retriever = MediaMetadataRetriever()

            // 使用自定义SMB数据源
            dataSource = SmbMediaDataSource(server, item.path)
            // The retriever reads the video through SmbMediaDataSource rather than from a local
            // file path.
            retriever.setDataSource(dataSource)

            // 获取第一帧作为缩略图
            val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

            val thumbnail = if (bitmap != null) {
                if (this@withContext.isActive) {
                    createThumbnail(bitmap, MAX_THUMBNAIL_WIDTH, MAX_THUMBNAIL_HEIGHT)
                        .also { putThumbnailToCache(server, item.path, it) }
                        .also { if (it != bitmap) bitmap.recycle() }
                } else {
                    null
                }
            } else {
                null
            }

            thumbnail
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } finally {
            // 忽略释放资源时的异常
            try {
                // Each resource is released in its own try so that an exception from one still
                // lets the other close and the loading mark clear.
                retriever?.release()
            } catch (e: Exception) {
            }
            try {
                dataSource?.close()
            } catch (e: Exception) {
            }
            withContext(NonCancellable) { setLoading(server, item.path, false) }
        }
    }
    
    /**
     * 计算图片压缩比例
     * @param width 原始宽度
     * @param height 原始高度
     * @param reqWidth 目标宽度
     * @param reqHeight 目标高度
     * @return 压缩比例
     */
    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1

        // An image that already fits, such as 150x100, keeps a sample size of 1. So does a failed
        // bounds decode, whose dimensions stay negative.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // The sample size keeps doubling while half the size divided by it still reaches the
            // target. For 4000x3000 the halves are 2000x1500; the divisions by 1, 2 and 4 pass,
            // dividing by 8 gives 250x187 and fails on height, so 8 is returned.
            while ((halfHeight / inSampleSize) >= reqHeight &&
                (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
    
    /**
     * 创建缩略图
     * @param bitmap 原始Bitmap
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @return 缩略图Bitmap
     */
    private fun createThumbnail(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        // 如果图片已经小于最大尺寸，直接返回
        if (width <= maxWidth && height <= maxHeight) {
            // The input bitmap is returned unchanged, which the callers detect by identity to
            // avoid recycling it.
            return bitmap
        }

        // 计算缩放比例
        val scale = minOf(
            maxWidth.toFloat() / width,
            maxHeight.toFloat() / height
        )

        // One scale factor keeps the aspect ratio: 500x375 uses min(0.4, 0.533) = 0.4, giving
        // 200x150. Truncation can make a side one pixel short.
        val newWidth = (width * scale).toInt()
        val newHeight = (height * scale).toInt()

        // 创建缩略图
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    
    /**
     * 清除缓存
     */
    fun clearCache() {
        // Empties the cache; loading marks in loadingTasks are not affected.
        memoryCache.evictAll()
    }
    
    /**
     * 获取缓存大小
     */
    fun getCacheSize(): Int {
        // Because sizeOf is overridden, this returns the total bitmap bytes held in the cache, not
        // the number of entries.
        return memoryCache.size()
    }
}
