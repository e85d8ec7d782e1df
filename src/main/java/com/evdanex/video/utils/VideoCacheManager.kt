/*
 * Keeps the app's video caches on disk: an HTTP tree and an SMB tree under the app cache
 * directory, each holding one subdirectory per cache key, plus a concurrent in-memory map of
 * CacheEntry metadata that is saved as hand-built JSON in the HTTP root. initialize must run
 * first, because it sets both roots, reloads the saved entries, schedules the daily cleanup and
 * creates the settings that expiry depends on. Callers register and update entries while caching;
 * statistics are rebuilt each time by scanning the directories into VideoCacheGroup and
 * CacheSegment views. Every clear deletes directories first and then rewrites the metadata file.
 * Separate helpers measure and delete short-video, image and APK files in public and app-specific
 * storage, using MediaStore queries on Android Q and later.
 */
package com.evdanex.video.utils

import android.os.Build
import android.util.Log

/**
 * 视频缓存管理器
 * 统一管理全局缓存目录和 SMB 缓存目录的清理、大小统计等功能
 */
object VideoCacheManager {
    private const val TAG = "VideoCacheManager"
    /**
     * Size of one MPEG-TS packet; a cached HLS segment counts as complete only if its length is an
     * exact multiple of this.
     */
    private const val TS_PACKET_SIZE = 188L
    /**
     * Metadata file name, written inside globalCacheDir. It therefore sits beside the per-key
     * directories and is deleted and rewritten by clearAllCache.
     */
    private const val CACHE_INFO_FILE = "cache_info.json"
    private const val CACHE_META_FILE = "cache.meta"
    
    /**
     * Root of the HTTP cache, with one subdirectory per cache key. It stays null until initialize
     * runs. Calls like File(null, key) then give a path relative to the process working directory,
     * so every path built from it needs initialize to have run first.
     */
    var globalCacheDir: java.io.File? = null
        private set
    
    /**
     * Application context kept by initialize; the short-video, image and APK helpers return 0
     * while it is null.
     */
    var appContext: android.content.Context? = null
        private set
    
    /**
     * Root of the SMB cache. Its subdirectories are scanned and cleared together with the HTTP
     * ones, and they are recognised by their parent directory's name.
     */
    private var smbCacheDir: java.io.File? = null

    
    // 下载设置引用（用于获取清理间隔）
    private var downloadSettings: com.evdanex.video.data.preferences.DownloadSettings? = null
    
    // 当前总缓存大小（字节）
    private val totalCacheSize = java.util.concurrent.atomic.AtomicLong(0)
    
    // 当前缓存文件数量
    private val totalCacheFiles = java.util.concurrent.atomic.AtomicInteger(0)
    
    // 缓存数据
    private val cacheEntries = java.util.concurrent.ConcurrentHashMap<String, CacheEntry>()

    /**
     * Idempotent setup: the first call wins, and later calls return at once even with a different
     * context.
     */
    fun initialize(context: android.content.Context) {
        // globalCacheDir doubles as the "already initialized" flag, so the directories, the reload
        // and the scheduler are created only once per process.
        if (globalCacheDir != null) return
        
        // Only the application context is kept, so this singleton does not hold on to an Activity.
        appContext = context.applicationContext
        
        // 创建 HTTP 全局缓存目录
        globalCacheDir = java.io.File(context.cacheDir, "http_video_cache_v2").apply {
            // mkdirs runs only when the directory is missing, and its result is not checked; a
            // failure shows up later as empty listings.
            if (!exists()) mkdirs()
        }

        // 创建 SMB 缓存目录
        smbCacheDir = java.io.File(context.cacheDir, "smb_video_cache").apply {
            if (!exists()) mkdirs()
        }
        
        // 加载已保存的缓存信息
        loadCacheInfo()
        
        // 启动定期清理
        startPeriodicCleanup()
        
        // 初始化下载设置
        downloadSettings = com.evdanex.video.data.preferences.DownloadSettings(context.applicationContext)
        
        // loadCacheInfo runs before downloadSettings is assigned, so any isExpired call made in
        // between returns false. The scheduled task first fires a day later, by which time the
        // settings exist.
        Log.d(TAG, "VideoCacheManager 初始化完成")
    }

    /**
     * 注册缓存条目
     */
    fun registerCacheEntry(
        cacheKey: String,
        videoUrl: String,
        videoName: String = "",
        sourceName: String = "",
        episodeName: String = ""
    ) {
        // Inserts the entry if the key is new, otherwise refreshes it. Blank name arguments never
        // overwrite stored names, and the whole map is saved to disk on every call.
        Log.d(TAG, "registerCacheEntry: ====== 开始注册缓存条目 ======")
        Log.d(TAG, "registerCacheEntry: cacheKey=$cacheKey")
        Log.d(TAG, "registerCacheEntry: videoUrl=$videoUrl")
        Log.d(TAG, "registerCacheEntry: videoName=$videoName")
        Log.d(TAG, "registerCacheEntry: sourceName=$sourceName")
        Log.d(TAG, "registerCacheEntry: episodeName=$episodeName")
        // containsKey is read before getOrPut, so under concurrent calls this "new entry" log can
        // disagree with what getOrPut actually does.
        Log.d(TAG, "registerCacheEntry: 是否为新条目=${!cacheEntries.containsKey(cacheKey)}, 当前缓存条目总数=${cacheEntries.size}")
        
        // On a ConcurrentHashMap, Kotlin's getOrPut uses putIfAbsent, so the factory lambda may
        // run even when another thread's value ends up stored. Both createTime and lastAccessTime
        // start at the same moment.
        val entry = cacheEntries.getOrPut(cacheKey) {
            Log.d(TAG, "registerCacheEntry: 创建新的缓存条目")
            CacheEntry(
                cacheKey = cacheKey,
                videoUrl = videoUrl,
                videoName = videoName,
                sourceName = sourceName,
                episodeName = episodeName,
                createTime = System.currentTimeMillis(),
                lastAccessTime = System.currentTimeMillis()
            )
        }
        
        // 更新访问时间和信息
        val updatedEntry = entry.copy(
            videoName = videoName.takeIf { it.isNotEmpty() } ?: entry.videoName,
            sourceName = sourceName.takeIf { it.isNotEmpty() } ?: entry.sourceName,
            episodeName = episodeName.takeIf { it.isNotEmpty() } ?: entry.episodeName,
            lastAccessTime = System.currentTimeMillis()
        )
        
        // Overwrites unconditionally. Example: stored videoName "A" with a new empty videoName
        // keeps "A"; a new "B" replaces it; lastAccessTime always moves to now.
        cacheEntries[cacheKey] = updatedEntry
        
        Log.d(TAG, "registerCacheEntry: 条目已更新 - createTime=${updatedEntry.createTime}, lastAccessTime=${updatedEntry.lastAccessTime}")
        Log.d(TAG, "registerCacheEntry: 更新后的videoName=${updatedEntry.videoName}, sourceName=${updatedEntry.sourceName}")
        
        // 保存缓存信息
        saveCacheInfo()
        // saveCacheInfo rewrites the whole file, so each registration costs a full serialization
        // of every entry.
        Log.d(TAG, "registerCacheEntry: 缓存信息已保存")
        Log.d(TAG, "registerCacheEntry: ====== 缓存条目注册完成 ======")
    }
    
    /**
     * 更新缓存条目信息
     */
    fun updateCacheEntry(
        cacheKey: String,
        totalSegments: Int,
        completedSegments: Int,
        fileSize: Long
    ) {
        // Unknown keys are ignored silently; registerCacheEntry must have created the entry first.
        // This update is not written to disk, and it only reaches the file on a later save.
        val entry = cacheEntries[cacheKey] ?: return
        // Progress and fileSize are replaced outright rather than added to; getProgress later
        // divides completedSegments by totalSegments.
        cacheEntries[cacheKey] = entry.copy(
            lastAccessTime = System.currentTimeMillis(),
            totalSegments = totalSegments,
            completedSegments = completedSegments,
            fileSize = fileSize
        )
    }

    /**
     * 获取缓存条目
     */
    fun getCacheEntry(cacheKey: String): CacheEntry? {
        Log.d(TAG, "getCacheEntry: 尝试获取缓存条目, cacheKey=$cacheKey")
        
        // A lookup here also counts as an access: a hit pushes lastAccessTime forward, which
        // postpones expiry and moves the entry up in sorted statistics.
        val entry = cacheEntries[cacheKey]
        if (entry != null) {
            Log.d(TAG, "getCacheEntry: 找到缓存条目 - videoName=${entry.videoName}, sourceName=${entry.sourceName}, episodeName=${entry.episodeName}")
            Log.d(TAG, "getCacheEntry: 原访问时间=${entry.lastAccessTime}")
            
            // 更新访问时间
            val updatedEntry = entry.copy(lastAccessTime = System.currentTimeMillis())
            // The refreshed time lives only in memory until some other operation calls
            // saveCacheInfo.
            cacheEntries[cacheKey] = updatedEntry
            
            Log.d(TAG, "getCacheEntry: 访问时间已更新为 ${updatedEntry.lastAccessTime}")
            // Returns the instance read before the update, so the caller sees the previous
            // lastAccessTime, not the value just stored.
            return entry
        } else {
            Log.d(TAG, "getCacheEntry: 未找到缓存条目, cacheKey=$cacheKey")
            return null
        }
    }

    /**
     * 检查缓存是否有效
     */
    fun isCacheValid(cacheKey: String): Boolean {
        Log.d(TAG, "isCacheValid: 检查缓存有效性, cacheKey=$cacheKey")
        
        // Valid means three things: the entry is known, it is not expired under the current
        // settings, and a same-named directory exists under the HTTP root. The SMB root is not
        // checked.
        val entry = cacheEntries[cacheKey]
        if (entry == null) {
            Log.d(TAG, "isCacheValid: 缓存条目不存在")
            return false
        }
        
        Log.d(TAG, "isCacheValid: 找到缓存条目 - videoName=${entry.videoName}, lastAccessTime=${entry.lastAccessTime}")
        
        // isExpired returns false when settings are not loaded, so before initialize has finished
        // every known entry passes this step.
        if (entry.isExpired()) {
            Log.d(TAG, "isCacheValid: 缓存已过期 (有效期7天)")
            return false
        }
        
        Log.d(TAG, "isCacheValid: 缓存未过期")
        
        // 检查缓存目录是否存在
        val cacheDir = java.io.File(globalCacheDir, cacheKey)
        // The directory only has to exist; an empty directory still counts as a valid cache.
        val dirExists = cacheDir.exists()
        val isDirectory = cacheDir.isDirectory
        Log.d(TAG, "isCacheValid: 缓存目录存在=$dirExists, 是目录=$isDirectory, 路径=${cacheDir.absolutePath}")
        
        // A regular file with the key's name fails here because isDirectory is false.
        val isValid = dirExists && isDirectory
        Log.d(TAG, "isCacheValid: 缓存有效性=$isValid")
        return isValid
    }

    /**
     * 获取缓存统计信息（按视频分组显示）
     */
    fun getCacheStatistics(): CacheStatistics {
        // Groups cover every non-empty key directory in both roots, so most of the totals come
        // from them. The directory loops below only add directories the grouping left out.
        val videoGroups = buildVideoCacheGroups()
        
        // expiredCount is filled in as a side effect of the entries mapping further down.
        var totalSize = 0L
        var totalFiles = 0
        var expiredCount = 0
        
        // 从各个视频分组统计
        videoGroups.forEach { group ->
            totalSize += group.totalSize
            // For grouped directories the file count is segmentCount, so only .cache and
            // audio/video files count, while their byte size includes every file.
            totalFiles += group.segmentCount
        }
        
        // 统计 HTTP 缓存目录里未纳入视频分组的文件（避免遗漏）
        globalCacheDir?.listFiles()?.forEach { dir ->
            if (dir.isDirectory) {
                // Size and count are computed for every directory, even those already grouped,
                // where the result is thrown away.
                val dirSize = calculateDirSize(dir)
                val fileCount = countFiles(dir)
                
                // Directories are matched to groups by name only. A directory missing from the
                // groups is one whose size came out as 0, so its files are counted here but add no
                // bytes.
                val videoGroup = videoGroups.find { it.cacheKey == dir.name }
                if (videoGroup != null) {
                    // 已统计
                } else {
                    // 未分组的文件也要统计
                    totalSize += dirSize
                    totalFiles += fileCount
                }
            }
        }
        
        // 统计 SMB 缓存目录
        smbCacheDir?.listFiles()?.forEach { dir ->
            if (dir.isDirectory && videoGroups.none { it.cacheKey == dir.name }) {
                // SMB directories get the same treatment as the HTTP ones above; the membership
                // test is simply folded into the if.
                val dirSize = calculateDirSize(dir)
                val fileCount = countFiles(dir)
                
                totalSize += dirSize
                totalFiles += fileCount
            }
        }
        
        // This full walk of the SMB root feeds only the debug log and adds nothing to the returned
        // totals.
        smbCacheDir?.let { smbDir ->
            val smbSize = calculateDirSize(smbDir)
            val smbFiles = countFiles(smbDir)
            Log.d(TAG, "SMB 缓存统计: 总大小=$smbSize, 总文件数=$smbFiles")
        }
        
        // Each entry's fileSize is replaced with the live size of its HTTP directory, so a key
        // that exists only under the SMB root reports 0 here.
        val entries = cacheEntries.values.map { entry ->
            val entryDir = java.io.File(globalCacheDir, entry.cacheKey)
            val entryDirSize = calculateDirSize(entryDir)
            // The count uses each entry's lastAccessTime, so an entry just touched by
            // getCacheEntry does not count as expired.
            if (entry.isExpired()) {
                expiredCount++
            }
            entry.copy(fileSize = entryDirSize)
        }.sortedByDescending { it.lastAccessTime }
        
        // videoCount counts non-empty directories, not metadata entries, so the two lists in the
        // result can differ in length.
        val videoCount = videoGroups.size
        
        Log.d(TAG, "缓存统计: totalSize=$totalSize, totalFiles=$totalFiles, videoCount=$videoCount, expiredCount=$expiredCount")
        // Each call rescans both trees from scratch; callers such as getTotalCacheSize pay for
        // that full walk every time.
        return CacheStatistics(totalSize, totalFiles, videoCount, expiredCount, entries, videoGroups)
    }
    
    /**
     * 构建视频缓存分组列表
     */
    private fun buildVideoCacheGroups(): List<VideoCacheGroup> {
        Log.d(TAG, "buildVideoCacheGroups: ====== 开始构建视频缓存分组 ======")
        
        // Builds one VideoCacheGroup per non-empty key directory in either root, labelling each
        // from its metadata entry when one exists, and sorts the result by most recent access.
        val groups = mutableListOf<VideoCacheGroup>()
        
        // 扫描 HTTP 缓存目录（globalCacheDir）
        val httpCacheDirs = globalCacheDir?.listFiles()
        Log.d(TAG, "buildVideoCacheGroups: HTTP 全局缓存目录=${globalCacheDir?.absolutePath}")
        Log.d(TAG, "buildVideoCacheGroups: 发现 ${httpCacheDirs?.size ?: 0} 个HTTP缓存子目录")
        
        // 扫描 SMB 缓存目录（smbCacheDir）
        val smbCacheDirs = smbCacheDir?.listFiles()
        Log.d(TAG, "buildVideoCacheGroups: SMB 缓存目录=${smbCacheDir?.absolutePath}")
        Log.d(TAG, "buildVideoCacheGroups: 发现 ${smbCacheDirs?.size ?: 0} 个SMB缓存子目录")
        
        // 合并两个目录的结果
        val cacheDirs = mutableListOf<java.io.File>()
        // A null listing (root missing or unreadable) adds nothing; the two roots are merged into
        // one list and handled the same way.
        httpCacheDirs?.let { cacheDirs.addAll(it) }
        smbCacheDirs?.let { cacheDirs.addAll(it) }
        
        // Plain files at the roots, such as the metadata JSON, fail the isDirectory test and are
        // skipped.
        cacheDirs.forEach { cacheKeyDir ->
            Log.d(TAG, "buildVideoCacheGroups: 处理目录 - ${cacheKeyDir.name}, 是目录=${cacheKeyDir.isDirectory}")
            
            if (cacheKeyDir.isDirectory) {
                val cacheKey = cacheKeyDir.name
                // Metadata is matched by directory name, so an SMB directory that shares a key
                // with an HTTP entry still finds that entry.
                val entry = cacheEntries[cacheKey]
                
                Log.d(TAG, "buildVideoCacheGroups: cacheKey=$cacheKey, 缓存条目存在=${entry != null}")
                
                // 识别是 SMB 缓存还是 HTTP 缓存
                val isSMBCache = smbCacheDir?.let { smbDir ->
                    cacheKeyDir.parentFile?.name == "smb_video_cache"
                } ?: false
                
                // SMB groups always get fixed labels built from the first 20 characters of the
                // directory name, whatever the metadata says.
                val videoName = if (isSMBCache) {
                    // SMB 缓存使用目录名作为标识
                    "SMB文件: ${cacheKeyDir.name.take(20)}"
                } else {
                    // Non-blank stored names win. With no entry the URL is empty, so
                    // parseVideoInfo yields its placeholder name.
                    entry?.videoName?.takeIf { it.isNotEmpty() }
                        ?: parseVideoInfo(entry?.videoUrl ?: "", "").videoName
                        ?: cacheKeyDir.name.take(20)
                }
                
                // The same precedence as the name: a non-blank stored source first, then a label
                // derived from the URL by parseVideoInfo.
                val sourceName = if (isSMBCache) {
                    "SMB共享"
                } else {
                    entry?.sourceName?.takeIf { it.isNotEmpty() }
                        ?: parseVideoInfo(entry?.videoUrl ?: "", "").sourceName
                        ?: "Bilibili"
                }
                
                // For HTTP groups the episode falls back to parseVideoInfo, which always returns a
                // label; with an empty URL that is the final default of extractEpisodeName.
                val episodeName = if (isSMBCache) {
                    "本地文件"
                } else {
                    entry?.episodeName?.takeIf { it.isNotEmpty() }
                        ?: parseVideoInfo(entry?.videoUrl ?: "", "").episodeName
                }
                
                Log.d(TAG, "buildVideoCacheGroups: 解析后的信息 - videoName=$videoName, sourceName=$sourceName, episodeName=$episodeName, isSMBCache=$isSMBCache")
                
                // Only direct children of the key directory are scanned; nested files count toward
                // size but are not listed as segments.
                val segments = scanCacheSegments(cacheKeyDir)
                Log.d(TAG, "buildVideoCacheGroups: 扫描到 ${segments.size} 个切片文件")
                
                // 计算当前 cacheKeyDir 内真实缓存文件大小（更精确）
                val cacheFilesSize = segments.sumOf { it.fileSize }
                // cacheFilesSize plus otherFilesSize always equals the full directory size.
                // Example: segments of 3,000,000 bytes in a 3,500,000-byte directory give other =
                // 500,000 and total = 3,500,000.
                val otherFilesSize = calculateDirSize(cacheKeyDir) - cacheFilesSize
                val totalSize = cacheFilesSize + otherFilesSize
                Log.d(TAG, "buildVideoCacheGroups: 大小统计 - cacheFilesSize=$cacheFilesSize, otherFilesSize=$otherFilesSize, totalSize=$totalSize")
                
                // Empty directories are left out, so a freshly created key directory shows up only
                // after its first byte is written.
                if (segments.isNotEmpty() || totalSize > 0) {
                    groups.add(VideoCacheGroup(
                        videoName = videoName,
                        sourceName = sourceName,
                        episodeName = episodeName,
                        totalSize = totalSize,
                        segmentCount = segments.size,
                        segments = segments,
                        cacheKey = cacheKey,
                        lastAccessTime = entry?.lastAccessTime ?: cacheKeyDir.lastModified()
                    ))
                    Log.d(TAG, "buildVideoCacheGroups: ✓ 添加缓存分组 - cacheKey=$cacheKey, videoName=$videoName, totalSize=$totalSize, segments=${segments.size}, isSMB=$isSMBCache")
                } else {
                    Log.d(TAG, "buildVideoCacheGroups: ✗ 跳过空目录 - cacheKey=$cacheKey (无切片且总大小为0)")
                }
            }
        }
        
        // A directory without an entry uses its modification time for sorting, so untracked caches
        // sort by when their contents last changed.
        val sortedGroups = groups.sortedByDescending { it.lastAccessTime }
        Log.d(TAG, "buildVideoCacheGroups: ====== 构建完成，共 ${groups.size} 个视频缓存分组 ======")
        
        return sortedGroups
    }
    
    /**
     * 解析视频信息
     */
    private fun parseVideoInfo(url: String, videoName: String): VideoInfo {
        // 解析源名称
        val sourceName = when {
            // The first true branch wins, so order matters: the resource-library markers are
            // tested before the generic format checks.
            url.contains("lzm3u8") -> "资源库①"
            url.contains("ffm3u8") -> "资源库②"
            url.contains("yzm3u8") || url.contains("1080zyk") -> "资源库③"
            url.contains("api.parser.example/parse/v/lzm3u8") -> "资源库①"
            url.contains("api.parser.example/parse/v/ffm3u8") -> "资源库②"
            url.contains("api.parser.example/parse/v/yzm3u8") || url.contains("api.parser.example/parse/v/1080zyk") -> "资源库③"
            url.contains("api.parser.example") -> "解析线路"
            url.contains("m3u8", ignoreCase = true) -> "M3U8"
            url.contains("mp4", ignoreCase = true) -> "MP4"
            // Anything not starting with "http", including the empty URL passed when no entry
            // exists, gets the local-video label.
            url.startsWith("http") -> "网络视频"
            else -> "本地视频"
        }
        
        // 解析集数名称
        val episodeName = extractEpisodeName(url, videoName)
        
        // 解析影片名称
        val cleanVideoName = when {
            // A given name is cut at the first "第" and trimmed, so text before the episode marker
            // remains; otherwise the name is taken from the URL, or a fixed placeholder is used.
            videoName.isNotEmpty() && videoName != "未知影片" -> {
                // 移除集数信息
                videoName.split("第").firstOrNull()?.trim() ?: videoName
            }
            else -> extractVideoNameFromUrl(url) ?: "未知影片"
        }
        
        return VideoInfo(cleanVideoName, sourceName, episodeName)
    }
    
    /**
     * 从 URL 中提取影片名称
     */
    private fun extractVideoNameFromUrl(url: String): String? {
        // An empty URL returns null at once, which sends callers to their placeholder.
        if (url.isEmpty()) return null
        
        // 尝试从 URL 路径中提取
        val pathMatch = Regex("""/([^/]+?)\.(m3u8|mp4|mkv|avi)""", RegexOption.IGNORE_CASE).find(url)
        pathMatch?.groupValues?.get(1)?.let {
            return it.replace("_", " ").replace("-", " ")
        }
        
        // 尝试从查询参数中提取
        val queryMatch = Regex("""[?&](name|title)=([^&]+)""", RegexOption.IGNORE_CASE).find(url)
        // Used only when the path has no media file name. Example: "?title=A%20B" decodes to "A
        // B".
        queryMatch?.groupValues?.get(2)?.let {
            return try {
                // URLDecoder throws IllegalArgumentException on malformed percent escapes; the raw
                // value is returned in that case.
                java.net.URLDecoder.decode(it, "UTF-8")
            } catch (e: IllegalArgumentException) {
                it
            }
        }
        
        // Neither the path nor the query gave a name, so the caller falls back to its placeholder.
        return null
    }
    
    /**
     * 提取集数名称
     */
    private fun extractEpisodeName(url: String, videoName: String): String {
        // 从 URL 中提取集数信息
        val episodePatterns = listOf(
            Regex("""[?&]ep=(\d+)"""),
            Regex("""[?&]episode=(\d+)"""),
            Regex("""[?&]num=(\d+)"""),
            Regex("""[?&]index=(\d+)"""),
            Regex("""_(\d+)\.m3u8"""),
            Regex("""/(\d+)\.m3u8"""),
            Regex("""/(\d+)\.mp4""")
        )
        
        // URL patterns are tried in list order, and the first match wins. Example:
        // ".../index.m3u8?ep=5" gives episode 5 from the ep parameter before any path pattern is
        // tried.
        for (pattern in episodePatterns) {
            val match = pattern.find(url)
            if (match != null) {
                val episodeNum = match.groupValues[1]
                // The captured digits are kept as text, so leading zeros survive: ".../07.mp4"
                // becomes episode "07".
                return "第${episodeNum}集"
            }
        }
        
        // 从视频名称中提取
        val namePatterns = listOf(
            Regex("""第(\d+)集"""),
            Regex("""(\d+)集"""),
            Regex("""EP(\d+)""", RegexOption.IGNORE_CASE),
            Regex("""S\d+E(\d+)""", RegexOption.IGNORE_CASE)
        )
        
        // Checked only when no URL pattern matched. Example: a name containing "S01E07" gives
        // episode "07".
        for (pattern in namePatterns) {
            val match = pattern.find(videoName)
            if (match != null) {
                val episodeNum = match.groupValues[1]
                return "第${episodeNum}集"
            }
        }
        
        // Fixed default label returned when neither the URL nor the name carries an episode
        // number.
        return "正片"
    }
    
    /**
     * 扫描缓存目录中的切片文件
     * .cache 文件的分片信息从文件名解析，音视频文件视为完整缓存
     */
    private fun scanCacheSegments(cacheDir: java.io.File): List<CacheSegment> {
        val segments = mutableListOf<CacheSegment>()
        
        // listFiles returns null for an unreadable or missing directory; the result is then an
        // empty list rather than an exception.
        val files = cacheDir.listFiles()
        if (files != null) {
            for (file in files) {
                // Subdirectories are skipped and not searched.
                if (!file.isFile) continue
                
                // The suffix checks are case-sensitive. .cache files take their byte range from
                // the file name, while the listed media formats count as one complete piece
                // covering the whole file.
                if (file.name.endsWith(".cache")) {
                    // 边下边播缓存文件：使用文件名中的分片信息
                    val segmentInfo = parseSegmentFileName(file.name)
                    segments.add(CacheSegment(
                        fileName = file.name,
                        fileSize = file.length(),
                        startPosition = segmentInfo.startPosition,
                        endPosition = segmentInfo.endPosition,
                        isComplete = segmentInfo.isComplete,
                        createTime = file.lastModified()
                    ))
                } else if (listOf(".mp4", ".m4a", ".mp3", ".mkv", ".webm").any { file.name.endsWith(it) }) {
                    // 音视频文件：作为完整的缓存文件处理
                    segments.add(CacheSegment(
                        fileName = file.name,
                        fileSize = file.length(),
                        startPosition = 0,
                        endPosition = file.length(),
                        isComplete = true,
                        createTime = file.lastModified()
                    ))
                }
            }
        }
        
        Log.d(TAG, "扫描缓存目录 ${cacheDir.name}: 找到 ${segments.size} 个缓存文件")
        // Sorting by startPosition puts unparsable .cache files and whole media files, which all
        // start at 0, ahead of numbered segments.
        return segments.sortedBy { it.startPosition }
    }
    
    /**
     * 从文件名解析分片信息
     */
    private fun parseSegmentFileName(fileName: String): SegmentFileInfo {
        return try {
            // Expected shape is segment_<index>_<size>.cache. Extra underscore-separated parts
            // after the size are ignored.
            val parts = fileName.removeSuffix(".cache").split("_")
            // The prefix must be exactly "segment" and have at least two more parts; any other
            // .cache name, such as hls_<hash>.cache, takes the incomplete branch.
            if (parts.size >= 3 && parts[0] == "segment") {
                // Non-numeric index or size falls back to 0 instead of failing.
                val index = parts[1].toIntOrNull() ?: 0
                val size = parts[2].toLongOrNull() ?: 0
                
                // The range is index × size up to the next multiple. Example:
                // "segment_3_1048576.cache" gives start 3,145,728 and end 4,194,304.
                SegmentFileInfo(
                    startPosition = index.toLong() * size,
                    endPosition = index.toLong() * size + size,
                    isComplete = true
                )
            } else {
                // Unrecognised names get an empty 0–0 range marked incomplete, so they still
                // appear in the listing and add their bytes.
                SegmentFileInfo(
                    startPosition = 0,
                    endPosition = 0,
                    isComplete = false
                )
            }
        } catch (e: Exception) {
            SegmentFileInfo(
                startPosition = 0,
                endPosition = 0,
                isComplete = false
            )
        }
    }
    
    /**
     * 按需清理单个视频缓存
     */
    fun clearCacheByKey(cacheKey: String): Boolean {
        return try {
            // Returns true if either root had a directory with this key and deleting it succeeded.
            var cleared = false
            
            // 清理 HTTP 缓存目录
            val cacheDir = java.io.File(globalCacheDir, cacheKey)
            // deleteRecursively may remove some files and still return false; in that case cleared
            // stays false, unless the SMB step succeeds.
            if (cacheDir.exists()) {
                cleared = cacheDir.deleteRecursively()
                if (cleared) {
                    Log.d(TAG, "已清理 HTTP 缓存: $cacheKey")
                }
            }
            
            // 清理 SMB 缓存目录（如果存在相同的 key）
            val smbCacheDir = java.io.File(smbCacheDir, cacheKey)
            // The local smbCacheDir shadows the field; it is the key directory under the SMB root.
            if (smbCacheDir.exists()) {
                val smbCleared = smbCacheDir.deleteRecursively()
                if (smbCleared) {
                    Log.d(TAG, "已清理 SMB 缓存: $cacheKey")
                    cleared = true
                }
            }
            
            // Metadata is dropped only after a successful deletion. A key whose directories are
            // already gone keeps its entry and returns false, including when clearExpiredCache
            // calls this.
            if (cleared) {
                cacheEntries.remove(cacheKey)
                saveCacheInfo()
            }
            
            // Exceptions from deletion or saving are logged and reported as false rather than
            // thrown.
            cleared
        } catch (e: Exception) {
            Log.e(TAG, "清理缓存失败: $cacheKey", e)
            false
        }
    }
    
    /**
     * 清理所有缓存（HTTP + SMB）
     */
    fun clearAllCache(): Boolean {
        // Deletes the contents of both roots but keeps the root directories themselves, so later
        // writes need no new mkdirs.
        return try {
            // 清理 HTTP 缓存目录
            globalCacheDir?.let { dir ->
                if (dir.exists()) {
                    // Results of the individual deletions are ignored; the method still returns
                    // true after partial failures.
                    dir.listFiles()?.forEach { it.deleteRecursively() }
                }
            }

            
            // 清理 SMB 缓存目录
            smbCacheDir?.let { dir ->
                if (dir.exists()) {
                    dir.listFiles()?.forEach { it.deleteRecursively() }
                }
            }
            
            // Clearing the map before saving makes the rewritten metadata file list no entries.
            // The old file was itself deleted with the rest of the HTTP root's contents.
            cacheEntries.clear()
            // Recreates the metadata file right after the wipe, so the HTTP root is never left
            // without one.
            saveCacheInfo()
            
            Log.d(TAG, "已清理所有缓存（包括HTTP和SMB）")
            true
        } catch (e: Exception) {
            Log.e(TAG, "清理所有缓存失败", e)
            false
        }
    }
    
    /**
     * 清理过期的缓存
     */
    fun clearExpiredCache(): Int {
        // Keys are copied into a list first because clearCacheByKey removes entries from the same
        // map during the loop.
        val expiredKeys = cacheEntries.filterValues { it.isExpired() }.keys.toList()
        var count = 0
        // Only successful deletions are counted; expired entries with no directory on disk are not
        // counted.
        expiredKeys.forEach { key ->
            if (clearCacheByKey(key)) {
                count++
            }
        }
        Log.d(TAG, "已清理 $count 个过期缓存")
        return count
    }
    
    /**
     * 按影片名称清理缓存
     */
    fun clearCacheByVideoName(videoName: String): Int {
        // Case-insensitive substring match, so an empty videoName matches every entry and clears
        // all tracked caches.
        val matchingKeys = cacheEntries.filterValues { entry ->
            entry.videoName.contains(videoName, ignoreCase = true)
        }.keys.toList()
        
        var count = 0
        matchingKeys.forEach { key ->
            if (clearCacheByKey(key)) {
                count++
            }
        }
        Log.d(TAG, "已清理 $count 个匹配 '$videoName' 的缓存")
        return count
    }
    
    /**
     * 查找 HLS 播放缓存中可复用到当前分片的缓存文件。
     *
     * 规则：
     * 1. videoName/episodeName 必须一致，sourceName 非空时也必须一致；
     * 2. 命中后只返回“文件名包含 segmentUrl 的 hash”的切片缓存。
     */
    fun findReusableSegmentCacheFile(
        videoName: String,
        sourceName: String,
        episodeName: String,
        segmentUrl: String,
        m3u8Url: String = ""
    ): java.io.File? {
        return try {
            // A segment with no URL cannot be hashed into a file name, so nothing can be reused.
            if (segmentUrl.isEmpty()) return null

            // The segment file name carries the same 16-character hash used for cache keys, giving
            // a fixed name for a given segment URL.
            val segmentHash = generateCacheKey(segmentUrl)
            // Example: a hash of "0123456789abcdef" looks for "hls_0123456789abcdef.cache" in each
            // candidate directory.
            val segmentCacheFileName = "hls_${segmentHash}.cache"

            // Candidates are tried in insertion order, and the same directory may appear twice
            // without harm.
            val candidateCacheKeys = mutableListOf<java.io.File>()

            // 1) 优先复用 m3u8 url 对应的 cacheKey
            if (m3u8Url.isNotEmpty()) {
                // The playlist's own key directory is added first, so it is checked before any
                // directory matched by name.
                globalCacheDir?.let { candidateCacheKeys.add(java.io.File(it, generateCacheKey(m3u8Url))) }
            }

            // 2) 其次复用 videoName/sourceName/episodeName 相同的缓存条目 cacheKey
            for (entry in cacheEntries.values) {
                // Names must match exactly, including case; an empty sourceName from the caller
                // matches entries from any source.
                if (entry.videoName == videoName && entry.episodeName == episodeName) {
                    if (sourceName.isEmpty() || entry.sourceName == sourceName) {
                        globalCacheDir?.let { candidateCacheKeys.add(java.io.File(it, entry.cacheKey)) }
                    }
                }
            }

            // Candidates that are not existing directories are skipped without being created.
            for (dir in candidateCacheKeys) {
                if (!dir.isDirectory) continue

                val candidateFile = java.io.File(dir, segmentCacheFileName)
                // The first file passing the integrity check is returned, so a truncated copy in
                // one directory does not stop a good copy in a later one.
                if (isHlsCacheFileComplete(candidateFile)) {
                    Log.d(TAG, "findReusableSegmentCacheFile: 命中播放缓存 ${candidateFile.absolutePath} (${candidateFile.length()}B)")
                    return candidateFile
                }
            }

            null
        } catch (e: Exception) {
            Log.w(TAG, "findReusableSegmentCacheFile: 查询失败: ${e.message}")
            null
        }
    }

    /**
     * 判断 HLS 切片缓存文件是否完整（用于复用播放缓存）。
     */
    private fun isHlsCacheFileComplete(cacheFile: java.io.File): Boolean {
        return try {
            // Partial downloads are rejected by three cheap checks before any read: the file must
            // exist, be non-empty, and fit whole TS packets.
            if (!cacheFile.isFile) return false
            val fileLength = cacheFile.length()
            // An empty file is rejected even though 0 is divisible by 188.
            if (fileLength <= 0L) return false
            // Example: 376 bytes (two packets) passes; 377 bytes fails as a partial write.
            if (fileLength % TS_PACKET_SIZE != 0L) return false

            // Reads only the first byte; use closes the file even when the read throws, and the
            // catch turns I/O errors into false.
            java.io.RandomAccessFile(cacheFile, "r").use { raf ->
                raf.read() == 0x47 // TS sync byte
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 按剧集维度清理视频缓存（支持按 videoName + episodeName 精确清理）
     */
    fun clearEpisodeCache(
        videoName: String,
        sourceName: String,
        episodeName: String,
        m3u8Url: String = ""
    ): Boolean {
        return try {
            // The linked set drops duplicate keys and keeps the playlist-derived key first in the
            // deletion order.
            val cacheKeysToClear = linkedSetOf<String>()

            // The playlist key is added even when no entry tracks it, so an untracked playlist
            // directory is cleared too.
            if (m3u8Url.isNotEmpty()) {
                cacheKeysToClear.add(generateCacheKey(m3u8Url))
            }

            for (entry in cacheEntries.values) {
                if (entry.videoName == videoName && entry.episodeName == episodeName) {
                    if (sourceName.isEmpty() || entry.sourceName == sourceName) {
                        cacheKeysToClear.add(entry.cacheKey)
                    }
                }
            }

            var cleared = false
            // Each key goes through clearCacheByKey, which removes it from both roots and rewrites
            // the metadata after every success.
            for (k in cacheKeysToClear) {
                if (clearCacheByKey(k)) {
                    cleared = true
                    Log.d(TAG, "clearEpisodeCache: 已清理剧集播放缓存 videoName=$videoName, episodeName=$episodeName, cacheKey=$k")
                }
            }

            // True if at least one key was deleted; keys with nothing on disk do not affect the
            // result.
            cleared
        } catch (e: Exception) {
            Log.e(TAG, "clearEpisodeCache: 清理剧集缓存失败 videoName=$videoName, episodeName=$episodeName", e)
            false
        }
    }
    
    /**
     * 获取单个缓存的大小
     */
    fun getCacheSizeByKey(cacheKey: String): Long {
        // Looks only under the HTTP root; a key that exists only under the SMB root reports 0.
        val cacheDir = java.io.File(globalCacheDir, cacheKey)
        return if (cacheDir.exists()) calculateDirSize(cacheDir) else 0L
    }
    
    /**
     * 获取总缓存大小
     */
    fun getTotalCacheSize(): Long {
        // Triggers the full statistics scan, including the per-entry directory walks.
        return getCacheStatistics().totalSize
    }
    
    /**
     * 获取格式化后的缓存大小
     */
    fun getFormattedCacheSize(): String {
        return getCacheStatistics().getFormattedTotalSize()
    }
    
    /**
     * 获取短视频缓存大小（下载目录中的 mp4 文件）
     */
    fun getShortVideoCacheSize(): Long {
        // Returns 0 before initialize, as do the other storage helpers that need the context.
        val context = appContext ?: return 0
        return try {
            var totalSize = 0L
            
            // Before Q the public folder is walked directly. From Q on, sizes come from MediaStore
            // rows, as explained below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val publicDir = java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_MOVIES
                    ), "EvdaNex"
                )
                totalSize += sumMp4Files(publicDir)
            } else {
                val uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                val projection = arrayOf(android.provider.MediaStore.Video.Media.SIZE)
                // RELATIVE_PATH must equal "Movies/EvdaNex/" exactly, trailing slash included.
                // Files in its subfolders are not counted. Before Q, the public folder is walked
                // recursively and only .mp4 files count.
                val selection = "${android.provider.MediaStore.Video.Media.RELATIVE_PATH} = ?"
                val selectionArgs = arrayOf("Movies/EvdaNex/")
                
                // query may return null, for example when the provider is unavailable; the total
                // then stays at the app-specific part.
                context.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
                    val sizeIndex = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.SIZE)
                    while (cursor.moveToNext()) {
                        totalSize += cursor.getLong(sizeIndex)
                    }
                }
            }
            
            // Every file in the app-specific Movies directory counts, not just .mp4 files.
            val appSpecificDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES)
            if (appSpecificDir != null) {
                totalSize += calculateDirSize(appSpecificDir)
            }
            
            totalSize
        } catch (e: Exception) {
            Log.e(TAG, "获取短视频缓存大小失败", e)
            0
        }
    }
    
    /**
     * 清理短视频缓存
     */
    fun clearShortVideoCache(): Int {
        // Deletes short-video files and returns how many rows or files went, with the same Q split
        // as the size helper.
        val context = appContext ?: return 0
        return try {
            var count = 0
            
            // On Q and later the count is the number of MediaStore rows deleted for the exact
            // relative path; files in subfolders do not match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val deletedRows = context.contentResolver.delete(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    "${android.provider.MediaStore.Video.Media.RELATIVE_PATH} = ?",
                    arrayOf("Movies/EvdaNex/")
                )
                count += deletedRows
            } else {
                val publicDir = java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_MOVIES
                    ), "EvdaNex"
                )
                // Before Q only .mp4 files are deleted, recursively; other files and the folders
                // remain.
                count += deleteMp4Files(publicDir)
            }
            
            val appSpecificDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES)
            if (appSpecificDir != null) {
                // The app-specific directory is emptied of every file type, except files written
                // in the last five seconds.
                count += deleteAllFilesSkipDownloading(appSpecificDir)
            }
            
            count
        } catch (e: Exception) {
            Log.e(TAG, "清理短视频缓存失败", e)
            0
        }
    }
    
    /**
     * 递归统计目录下 mp4 文件总大小
     */
    private fun sumMp4Files(dir: java.io.File?): Long {
        // Missing, null or non-directory input gives 0, which also ends the recursion.
        if (dir == null || !dir.exists() || !dir.isDirectory) return 0
        var total = 0L
        // Nested folders are added recursively; the .mp4 check ignores case.
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                total += sumMp4Files(file)
            } else if (file.isFile && file.name.endsWith(".mp4", ignoreCase = true)) {
                total += file.length()
            }
        }
        return total
    }
    
    /**
     * 递归删除目录下所有 mp4 文件
     */
    private fun deleteMp4Files(dir: java.io.File?): Int {
        // The same walk as sumMp4Files, but deleting; a failed delete is not counted.
        if (dir == null || !dir.exists() || !dir.isDirectory) return 0
        var count = 0
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                count += deleteMp4Files(file)
            } else if (file.isFile && file.name.endsWith(".mp4", ignoreCase = true)) {
                // Directories are left in place even when they end up empty.
                if (file.delete()) count++
            }
        }
        return count
    }
    
    /**
     * 获取 APK 更新缓存大小（内部存储 updates/ 和应用外部下载目录）
     */
    fun getApkUpdateCacheSize(): Long {
        // Adds up .apk files directly inside the internal updates folder and the app's external
        // Downloads directory; subfolders are not searched.
        val context = appContext ?: return 0
        return try {
            val updatesDir = java.io.File(context.filesDir, "updates")
            // 也检查应用外部存储的下载目录
            val externalUpdatesDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
            
            var totalSize = 0L
            // listOfNotNull drops whichever directory is missing, so one absent location does not
            // skip the other.
            listOfNotNull(
                if (updatesDir.exists() && updatesDir.isDirectory) updatesDir else null,
                if (externalUpdatesDir != null && externalUpdatesDir.exists() && externalUpdatesDir.isDirectory) externalUpdatesDir else null
            ).forEach { dir ->
                dir.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.endsWith(".apk", ignoreCase = true)) {
                        totalSize += file.length()
                    }
                }
            }
            totalSize
        } catch (e: Exception) {
            Log.e(TAG, "获取安装包缓存大小失败", e)
            0
        }
    }
    
    /**
     * 清理 APK 更新缓存（内部存储 + 外部存储）
     */
    fun clearApkUpdateCache(): Int {
        val context = appContext ?: return 0
        return try {
            var count = 0
            // One timestamp taken before the loop is used as the reference for every file in both
            // directories.
            val now = System.currentTimeMillis()
            
            val updatesDir = java.io.File(context.filesDir, "updates")
            val externalUpdatesDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
            
            listOfNotNull(
                if (updatesDir.exists() && updatesDir.isDirectory) updatesDir else null,
                if (externalUpdatesDir != null && externalUpdatesDir.exists() && externalUpdatesDir.isDirectory) externalUpdatesDir else null
            ).forEach { dir ->
                dir.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.endsWith(".apk", ignoreCase = true)) {
                        // Files modified in the last 5000 ms are treated as still downloading and
                        // kept.
                        if (now - file.lastModified() < 5000) {
                            Log.d(TAG, "跳过正在下载的安装包: ${file.name}")
                            // This label returns from the inner lambda only, so the loop moves to
                            // the next file.
                            return@forEach
                        }
                        if (file.delete()) {
                            count++
                        }
                    }
                }
            }
            
            count
        } catch (e: Exception) {
            Log.e(TAG, "清理安装包缓存失败", e)
            0
        }
    }
    
    /**
     * 根据自动清理设置清理过期的 APK 安装包缓存
     * 使用设置中的清理小时数作为过期阈值，1小时以内的不清理
     */
    fun clearExpiredApkUpdateCache(): Int {
        val context = appContext ?: return 0
        // Needs both context and settings; before initialize has finished it returns 0 without
        // touching files.
        val settings = downloadSettings ?: return 0
        
        val cleanHours = settings.cacheCleanHours
        // Example: cacheCleanHours 24 gives 86,400,000 ms.
        val expirationMs = cleanHours * 3600 * 1000L
        val now = System.currentTimeMillis()
        
        return try {
            var count = 0
            val updatesDir = java.io.File(context.filesDir, "updates")
            val externalUpdatesDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
            
            listOfNotNull(
                if (updatesDir.exists() && updatesDir.isDirectory) updatesDir else null,
                if (externalUpdatesDir != null && externalUpdatesDir.exists() && externalUpdatesDir.isDirectory) externalUpdatesDir else null
            ).forEach { dir ->
                dir.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.endsWith(".apk", ignoreCase = true)) {
                        // A file is deleted only if it is older than both the configured age and
                        // one hour. With a setting of 0 hours the one-hour floor still protects
                        // newer files.
                        val fileAge = now - file.lastModified()
                        // 1小时以内的不清理
                        if (fileAge > expirationMs && fileAge > 3600 * 1000L) {
                            if (file.delete()) {
                                count++
                                Log.d(TAG, "已清理过期的安装包缓存: ${file.name}")
                            }
                        }
                    }
                }
            }
            if (count > 0) {
                Log.d(TAG, "过期安装包缓存清理完成，清理了 $count 个")
            }
            count
        } catch (e: Exception) {
            Log.e(TAG, "清理过期安装包缓存失败", e)
            0
        }
    }
    
    /**
     * 获取图片缓存大小（下载目录中的图片文件）
     */
    fun getImageCacheSize(): Long {
        val context = appContext ?: return 0
        return try {
            var totalSize = 0L
            
            // Before Q every file in the public Pictures subfolder counts, recursively, whatever
            // its type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val publicDir = java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES
                    ), "EvdaNex"
                )
                // calculateDirSize returns 0 when that folder does not exist.
                totalSize += calculateDirSize(publicDir)
            } else {
                val uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val projection = arrayOf(android.provider.MediaStore.Images.Media.SIZE)
                val selection = "${android.provider.MediaStore.Images.Media.RELATIVE_PATH} = ?"
                val selectionArgs = arrayOf("Pictures/EvdaNex/")
                
                context.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
                    val sizeIndex = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.SIZE)
                    while (cursor.moveToNext()) {
                        totalSize += cursor.getLong(sizeIndex)
                    }
                }
            }
            
            // Everything in the app-specific Pictures directory is added on both branches.
            val appSpecificDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
            if (appSpecificDir != null) {
                totalSize += calculateDirSize(appSpecificDir)
            }
            
            totalSize
        } catch (e: Exception) {
            Log.e(TAG, "获取图片缓存大小失败", e)
            0
        }
    }

    /**
     * 清理图片缓存
     */
    fun clearImageCache(): Int {
        val context = appContext ?: return 0
        return try {
            var count = 0
            
            // On Q and later, deletion goes through MediaStore with an exact relative-path match,
            // as in the short-video helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val deletedRows = context.contentResolver.delete(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "${android.provider.MediaStore.Images.Media.RELATIVE_PATH} = ?",
                    arrayOf("Pictures/EvdaNex/")
                )
                count += deletedRows
            } else {
                val publicDir = java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES
                    ), "EvdaNex"
                )
                // Before Q the public folder is emptied of all file types, not only images, apart
                // from files modified in the last five seconds.
                count += deleteAllFilesSkipDownloading(publicDir)
            }
            
            val appSpecificDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
            if (appSpecificDir != null) {
                count += deleteAllFilesSkipDownloading(appSpecificDir)
            }
            
            count
        } catch (e: Exception) {
            Log.e(TAG, "清理图片缓存失败", e)
            0
        }
    }

    /**
     * Set by startPeriodicCleanup and cleared by stopPeriodicCleanup; initialize is the only
     * caller that starts it.
     */
    private var cleanupExecutor: java.util.concurrent.ScheduledExecutorService? = null
    
    /**
     * 启动定期清理任务
     */
    private fun startPeriodicCleanup() {
        // Shutting down any previous executor first keeps a single cleanup schedule alive.
        cleanupExecutor?.shutdown()
        // Daemon thread, so the scheduler does not keep the JVM alive on its own.
        cleanupExecutor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "VideoCache-Cleanup").apply { isDaemon = true }
        }
        
        // 默认每天执行一次清理
        cleanupExecutor?.scheduleWithFixedDelay({
            // Catching everything matters: a scheduleWithFixedDelay task that throws is never run
            // again.
            try {
                // The setting is read on every run, so turning auto-clean off takes effect without
                // rescheduling. The first run comes one day after initialize, and runs repeat one
                // day after each finishes.
                val settings = downloadSettings
                if (settings?.isAutoCleanCache == true) {
                    Log.d(TAG, "执行定期缓存清理...")
                    // 清理过期的 HLS 缓存
                    val expiredCount = clearExpiredCache()
                    if (expiredCount > 0) {
                        Log.d(TAG, "定期清理完成，清理了 $expiredCount 个过期缓存")
                    }
                    // 清理过期的 APK 安装包缓存
                    val apkCount = clearExpiredApkUpdateCache()
                    if (apkCount > 0) {
                        Log.d(TAG, "定期清理完成，清理了 $apkCount 个过期安装包缓存")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "定期清理失败", e)
            }
        }, 1, 1, java.util.concurrent.TimeUnit.DAYS)
    }
    
    /**
     * 停止定期清理
     */
    fun stopPeriodicCleanup() {
        // Stops future runs but does not interrupt one in progress. Because initialize will not
        // run again, cleanup stays off for the rest of the process.
        cleanupExecutor?.shutdown()
        cleanupExecutor = null
    }
    
    /**
     * 保存缓存信息到文件
     */
    private fun saveCacheInfo() {
        try {
            // The file is built by hand as JSON and fully rewritten, always inside the HTTP root.
            val infoFile = java.io.File(globalCacheDir, CACHE_INFO_FILE)
            val jsonString = buildString {
                appendLine("{")
                appendLine("  \"version\": 1,")
                appendLine("  \"lastUpdate\": ${System.currentTimeMillis()},")
                appendLine("  \"entries\": [")
                // Takes a snapshot of the concurrent map so the comma logic sees a fixed size
                // while other threads change entries.
                val entries = cacheEntries.values.toList()
                entries.forEachIndexed { index, entry ->
                    appendLine("    {")
                    appendLine("      \"cacheKey\": \"${entry.cacheKey}\",")
                    appendLine("      \"videoUrl\": \"${entry.videoUrl}\",")
                    // Written fields are cacheKey, videoUrl, videoName, the two times and the two
                    // segment counts. Only quotes in videoName are backslash-escaped; the other
                    // strings go in as they are.
                    appendLine("      \"videoName\": \"${entry.videoName.replace("\"", "\\\"")}\",")
                    appendLine("      \"createTime\": ${entry.createTime},")
                    appendLine("      \"lastAccessTime\": ${entry.lastAccessTime},")
                    appendLine("      \"totalSegments\": ${entry.totalSegments},")
                    appendLine("      \"completedSegments\": ${entry.completedSegments}")
                    append("    }")
                    // A comma goes after every entry except the last, so the array stays valid
                    // JSON.
                    if (index < entries.size - 1) append(",")
                    appendLine()
                }
                appendLine("  ]")
                appendLine("}")
            }
            // writeText replaces the file in one call; a failure is logged and the in-memory map
            // is unchanged.
            infoFile.writeText(jsonString)
        } catch (e: Exception) {
            Log.w(TAG, "保存缓存信息失败: ${e.message}")
        }
    }
    
    /**
     * 从文件加载缓存信息
     */
    private fun loadCacheInfo() {
        try {
            val infoFile = java.io.File(globalCacheDir, CACHE_INFO_FILE)
            // No file yet (first run or after a failed save) leaves the map empty.
            if (!infoFile.exists()) return
            
            val content = infoFile.readText()
            
            // 解析简单的 JSON
            val entryPattern = Regex("""\{\s*"cacheKey"\s*:\s*"([^"]+)"""")
            // Each match marks the opening brace of an object whose first key is cacheKey, which
            // is the shape saveCacheInfo writes.
            val entries = entryPattern.findAll(content)
            
            entries.forEach { match ->
                val cacheKey = match.groupValues[1]
                // 找到这个 entry 的完整大括号范围
                val startIdx = match.range.first
                // Walks from that brace to its closing partner so the substring holds exactly one
                // entry's fields.
                val endIdx = findMatchingBrace(content, startIdx)
                // -1 means no closing brace was found, which happens with a truncated file; that
                // entry is skipped.
                if (endIdx > startIdx) {
                    val entryJson = content.substring(startIdx, endIdx + 1)
                    val entry = parseCacheEntry(entryJson)
                    if (entry != null) {
                        // Loaded entries go into the map and replace any in-memory entry with the
                        // same key.
                        cacheEntries[entry.cacheKey] = entry
                    }
                }
            }
            
            Log.d(TAG, "加载了 ${cacheEntries.size} 个缓存条目")
        } catch (e: Exception) {
            Log.w(TAG, "加载缓存信息失败: ${e.message}")
        }
    }
    
    /**
     * 解析单个缓存条目
     */
    private fun parseCacheEntry(json: String): CacheEntry? {
        return try {
            // An object without a cacheKey is dropped; every other field has a default.
            val cacheKey = extractJsonValue(json, "cacheKey") ?: return null
            val videoUrl = extractJsonValue(json, "videoUrl") ?: ""
            val videoName = extractJsonValue(json, "videoName") ?: ""
            // Missing times default to the load moment, which also restarts the expiry clock for
            // that entry.
            val createTime = extractJsonLong(json, "createTime") ?: System.currentTimeMillis()
            val lastAccessTime = extractJsonLong(json, "lastAccessTime") ?: System.currentTimeMillis()
            val totalSegments = extractJsonInt(json, "totalSegments") ?: 0
            val completedSegments = extractJsonInt(json, "completedSegments") ?: 0
            
            CacheEntry(
                cacheKey = cacheKey,
                videoUrl = videoUrl,
                videoName = videoName,
                createTime = createTime,
                lastAccessTime = lastAccessTime,
                totalSegments = totalSegments,
                completedSegments = completedSegments
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the first quoted string value for the key. The key is put into the regex unescaped,
     * and the value ends at the next double quote.
     */
    private fun extractJsonValue(json: String, key: String): String? {
        val pattern = Regex("""\"$key\"\s*:\s*\"([^\"]*)\"""")
        val match = pattern.find(json)
        return match?.groupValues?.get(1)
    }
    
    /**
     * Matches only unsigned digit runs; toLongOrNull turns a value too large for Long into null.
     */
    private fun extractJsonLong(json: String, key: String): Long? {
        val pattern = Regex("""\"$key\"\s*:\s*(\d+)""")
        val match = pattern.find(json)
        return match?.groupValues?.get(1)?.toLongOrNull()
    }
    
    /**
     * Same digit match as the Long version, but values above Int.MAX_VALUE become null and then
     * default to 0 in parseCacheEntry.
     */
    private fun extractJsonInt(json: String, key: String): Int? {
        val pattern = Regex("""\"$key\"\s*:\s*(\d+)""")
        val match = pattern.find(json)
        return match?.groupValues?.get(1)?.toIntOrNull()
    }
    
    /**
     * Returns the index of the brace that brings the depth back to zero, counting from the opening
     * brace at startIndex, or -1 if the text ends first.
     */
    private fun findMatchingBrace(content: String, startIndex: Int): Int {
        var depth = 0
        var i = startIndex
        while (i < content.length) {
            when (content[i]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return i
                }
            }
            i++
        }
        return -1
    }

    /**
     * 计算目录大小
     */
    private fun calculateDirSize(dir: java.io.File?): Long {
        // Recursive byte total; missing or non-directory input gives 0.
        if (dir == null || !dir.exists() || !dir.isDirectory) return 0
        var size = 0L
        try {
            dir.listFiles()?.forEach { file ->
                try {
                    // A failure on one child is logged and skipped, so the total covers only what
                    // could be read.
                    size += if (file.isDirectory) {
                        calculateDirSize(file)
                    } else {
                        file.length()
                    }
                } catch (e: Exception) {
                    // 单个文件出错时跳过
                    Log.w(TAG, "计算文件大小失败: ${file.name}", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "计算目录大小失败: ${dir.name}", e)
        }
        return size
    }
    
    /**
     * 统计目录文件数量
     */
    private fun countFiles(dir: java.io.File?): Int {
        // Counts regular files recursively; directories themselves are not counted.
        if (dir == null || !dir.exists() || !dir.isDirectory) return 0
        var count = 0
        try {
            dir.listFiles()?.forEach { file ->
                try {
                    if (file.isDirectory) {
                        count += countFiles(file)
                    } else {
                        count++
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "统计文件失败: ${file.name}", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "统计目录文件失败: ${dir.name}", e)
        }
        return count
    }
    
    /**
     * 删除所有文件（跳过最近 5 秒内被写入的文件，防止中断正在下载的任务）
     */
    private fun deleteAllFilesSkipDownloading(dir: java.io.File?): Int {
        // Recursively deletes files but keeps every directory, and returns how many files were
        // deleted.
        if (dir == null || !dir.exists() || !dir.isDirectory) return 0
        var count = 0
        val now = System.currentTimeMillis()
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                count += deleteAllFilesSkipDownloading(file)
            } else if (file.isFile) {
                // One timestamp is taken per directory level, and files modified less than 5000 ms
                // before it are kept.
                if (now - file.lastModified() < 5000) {
                    Log.d(TAG, "跳过正在下载的文件: ${file.name}")
                    return@forEach
                }
                if (file.delete()) count++
            }
        }
        return count
    }
    
    /**
     * 生成缓存键（URL 的 MD5 前 16 位）
     */
    fun generateCacheKey(url: String): String {
        // The first 16 hex characters are the first 8 bytes of the MD5, so the same URL always
        // maps to the same directory name.
        return md5(url).take(16)
    }
    
    /**
     * MD5 哈希
     */
    private fun md5(input: String): String {
        val md = java.security.MessageDigest.getInstance("MD5")
        // Kotlin's toByteArray uses UTF-8 by default, so non-ASCII URLs hash the same on every
        // device.
        val bytes = md.digest(input.toByteArray())
        // %02x on a Byte prints it unsigned and zero-padded, so each byte gives exactly two
        // characters and 16 bytes give 32.
        return bytes.joinToString("") { "%02x".format(it) }
    }
    
    /**
     * 缓存条目
     */
    data class CacheEntry(
        val cacheKey: String,
        val videoUrl: String,
        val videoName: String = "",
        val sourceName: String = "",
        val episodeName: String = "",
        val createTime: Long = System.currentTimeMillis(),
        val lastAccessTime: Long = System.currentTimeMillis(),
        val totalSegments: Int = 0,
        val completedSegments: Int = 0,
        var fileSize: Long = 0
    ) {
        /**
         * Uses the manager's settings; it returns false until initialize has set them, so nothing
         * expires before then.
         */
        fun isExpired(): Boolean {
            val settings = downloadSettings ?: return false
            // Example: a 24-hour setting gives 86,400,000 ms, so an entry last accessed 25 hours
            // ago is expired.
            val maxAgeMs = settings.cacheCleanHours * 3600 * 1000L
            return System.currentTimeMillis() - lastAccessTime > maxAgeMs
        }
        
        /**
         * Fraction from 0 to 1 when counts are consistent. Example: 3 of 12 gives 0.25; with no
         * known total it is 0 instead of dividing by zero.
         */
        fun getProgress(): Float {
            return if (totalSegments > 0) {
                completedSegments.toFloat() / totalSegments
            } else {
                0f
            }
        }
    }

    
    /**
     * 缓存统计信息
     */
    data class CacheStatistics(
        val totalSize: Long,
        val totalFiles: Int,
        val videoCount: Int,
        val expiredCount: Int,
        val entries: List<CacheEntry>,
        val videoGroups: List<VideoCacheGroup> = emptyList()
    ) {
        /**
         * Picks the largest unit the size reaches, with two decimals, using binary multiples of
         * 1024.
         */
        fun getFormattedTotalSize(): String {
            return when {
                // 1024 × 1024 × 1024 still fits in an Int, so this comparison is exact. Example:
                // 1,536 bytes gives "1.50 KB", and 500 gives "500 B".
                totalSize >= 1024 * 1024 * 1024 -> {
                    val gb = totalSize / (1024.0 * 1024.0 * 1024.0)
                    String.format("%.2f GB", gb)
                }
                totalSize >= 1024 * 1024 -> {
                    val mb = totalSize / (1024.0 * 1024.0)
                    String.format("%.2f MB", mb)
                }
                totalSize >= 1024 -> {
                    val kb = totalSize / 1024.0
                    String.format("%.2f KB", kb)
                }
                else -> "$totalSize B"
            }
        }
    }
    
    /**
     * 视频缓存分组信息
     */
    data class VideoCacheGroup(
        val videoName: String,
        val sourceName: String,
        val episodeName: String,
        val totalSize: Long,
        val segmentCount: Int,
        val segments: List<CacheSegment>,
        val cacheKey: String,
        val lastAccessTime: Long = System.currentTimeMillis()
    ) {
        /**
         * Same thresholds and format as CacheStatistics, applied to this group's total size.
         */
        fun getFormattedSize(): String {
            return when {
                totalSize >= 1024 * 1024 * 1024 -> {
                    val gb = totalSize / (1024.0 * 1024.0 * 1024.0)
                    String.format("%.2f GB", gb)
                }
                totalSize >= 1024 * 1024 -> {
                    val mb = totalSize / (1024.0 * 1024.0)
                    String.format("%.2f MB", mb)
                }
                totalSize >= 1024 -> {
                    val kb = totalSize / 1024.0
                    String.format("%.2f KB", kb)
                }
                else -> "$totalSize B"
            }
        }
        
        /**
         * Same rule as CacheEntry.isExpired, but based on the group's lastAccessTime, which may
         * come from the directory's modification time.
         */
        fun isExpired(): Boolean {
            val settings = downloadSettings ?: return false
            val maxAgeMs = settings.cacheCleanHours * 3600 * 1000L
            return System.currentTimeMillis() - lastAccessTime > maxAgeMs
        }
    }
    
    /**
     * 视频信息
     */
    private data class VideoInfo(
        val videoName: String,
        val sourceName: String,
        val episodeName: String
    )
    
    /**
     * 缓存切片信息
     */
    data class CacheSegment(
        val fileName: String,
        val fileSize: Long,
        val startPosition: Long,
        val endPosition: Long,
        val isComplete: Boolean,
        val createTime: Long
    ) {
        /**
         * Same formatting as the other size helpers, applied to one segment file's length.
         */
        fun getFormattedSize(): String {
            return when {
                fileSize >= 1024 * 1024 * 1024 -> {
                    val gb = fileSize / (1024.0 * 1024.0 * 1024.0)
                    String.format("%.2f GB", gb)
                }
                fileSize >= 1024 * 1024 -> {
                    val mb = fileSize / (1024.0 * 1024.0)
                    String.format("%.2f MB", mb)
                }
                fileSize >= 1024 -> {
                    val kb = fileSize / 1024.0
                    String.format("%.2f KB", kb)
                }
                else -> "$fileSize B"
            }
        }
    }
    
    /**
     * 分片文件信息（内部使用）
     */
    private data class SegmentFileInfo(
        val startPosition: Long,
        val endPosition: Long,
        val isComplete: Boolean
    )
}
