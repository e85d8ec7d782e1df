/*
 * Downloads HLS episodes end to end. Jobs wait in pendingJobs, and scheduleNext starts each one
 * through runDownloadJob while fewer than maxConcurrentDownloads are running. processDownload then
 * parses the playlist, fetches segments in parallel into a per-task temp directory, joins them
 * with FFmpeg and records the result. Progress, status and errors go to DownloadRepository, to the
 * notification manager and to the callback posted on the main thread. Segments are written as .tmp
 * and renamed once whole, so a stopped task later fetches only what is missing. cleanTempFiles,
 * migrateLegacyM3u8Tasks and recoverStuckMergingTasks repair state left by an earlier run.
 */
package com.evdanex.video.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.Session
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.download.DownloadNotificationManager
import com.evdanex.video.data.model.download.DownloadError
import com.evdanex.video.data.model.download.DownloadState
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.data.repository.DownloadRepository
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * M3U8 剧集下载引擎
 *
 * 播放列表 → TS 分片（优先复用播放缓存，分片并发下载，支持断点续传） → FFmpeg 合并为一个 mp4 文件，
 * 进度与状态写入 DownloadRepository，并通过 DownloadNotificationManager 和 DownloadCallback 通知。
 * 同时运行的任务数与单任务分片并发数来自 DownloadSettings（download_settings），修改后经
 * notifySettingsChanged 立即生效。
 */
class M3U8DownloadManager private constructor(
    context: Context,
    internal val downloadRepository: DownloadRepository,
    internal val notificationManager: DownloadNotificationManager
) {

    /**
     * Each call this class makes on the callback is posted through mainHandler, so it runs on the
     * main thread.
     */
    interface DownloadCallback {
        fun onProgress(taskId: Long, progress: Int, downloadedSegments: Int, totalSegments: Int)
        fun onCompleted(taskId: Long, file: File)
        fun onError(taskId: Long, error: String)
        fun onCancelled(taskId: Long)
    }

    /**
     * taskId is the key in runningJobs and pendingJobs, so addDownload ignores a second job with
     * the same id while the first is queued or running.
     */
    data class DownloadJob(
        val taskId: Long,
        val m3u8Url: String,
        val outputFile: File,
        val vodName: String,
        val episodeName: String,
        val playSourceId: String,
        val vodPic: String? = null
    )

    /** 一个任务失败的原因（错误码见 DownloadError） */
    private class DownloadFailure(val errorCode: Int, message: String) : Exception(message)

    private val appContext = context.applicationContext
    /**
     * Read when the manager is built and again in applySettings. finishTask reads isAutoDeleteTemp
     * from it at the end of each task.
     */
    private val downloadSettings = DownloadSettings(appContext)

    /**
     * With SupervisorJob, a failed or cancelled download does not cancel its siblings. The IO
     * dispatcher suits the blocking segment reads. awaitMergeProgressWrites also inspects this
     * scope's children.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because it can be set from any thread and is read inside posted runnables.
     */
    @Volatile
    internal var callback: DownloadCallback? = null

    /**
     * One client is shared by segment and key requests, with a 30 s connect timeout and a 60 s
     * read timeout per request.
     */
    private val httpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /** 正在运行的任务 */
    private val runningJobs = ConcurrentHashMap<Long, Job>()

    /** 等待空位的任务（按加入顺序） */
    private val pendingJobs = LinkedHashMap<Long, DownloadJob>()
    /**
     * Guards pendingJobs and makes the check against runningJobs plus the insert atomic in
     * addDownload and scheduleNext. runningJobs is a concurrent map, so other methods read it
     * without the lock.
     */
    private val queueLock = Any()

    /**
     * Volatile because applySettings writes these fields on the caller's thread while scheduling
     * and the segment workers read them.
     */
    @Volatile
    private var maxConcurrentDownloads = downloadSettings.maxConcurrentDownloads
    @Volatile
    private var maxConcurrentSegments = downloadSettings.maxConcurrentSegments

    fun setCallback(callback: DownloadCallback?) {
        this.callback = callback
    }

    /** 当前同时下载的任务数上限（来自下载设置） */
    fun getMaxConcurrentDownloads(): Int = maxConcurrentDownloads

    /**
     * True from the moment scheduleNext reserves the slot until the completion handler removes the
     * job.
     */
    fun isDownloading(taskId: Long): Boolean = runningJobs.containsKey(taskId)

    fun isQueued(taskId: Long): Boolean = synchronized(queueLock) { pendingJobs.containsKey(taskId) }

    /**
     * 加入下载：有空位时立即开始，否则排队。已在下载或排队中的任务不重复加入。
     */
    fun addDownload(job: DownloadJob) {
        // A task already queued or running is skipped, so it cannot take two slots.
        synchronized(queueLock) {
            if (runningJobs.containsKey(job.taskId) || pendingJobs.containsKey(job.taskId)) {
                Log.d(TAG, "addDownload: 任务 ${job.taskId} 已在下载队列中")
                return
            }
            pendingJobs[job.taskId] = job
        }
        // Called outside the lock. scheduleNext takes the lock itself for each start.
        scheduleNext()
    }

    /**
     * 停止一个任务（暂停与取消都走这里，数据库中的状态由调用方写入）
     */
    fun cancelDownload(taskId: Long) {
        // A queued task never started, so its cancellation is reported here. A running task is
        // reported by the completion handler in scheduleNext once its coroutine ends.
        val wasQueued = synchronized(queueLock) { pendingJobs.remove(taskId) != null }
        val job = runningJobs[taskId]
        if (job != null) {
            job.cancel(CancellationException("下载已取消"))
        } else if (wasQueued) {
            notificationManager.cancelNotification(taskId)
            mainHandler.post { callback?.onCancelled(taskId) }
        }
    }

    /**
     * 停止全部任务（含排队中的）
     */
    fun cancelAll() {
        // The queue is emptied before the running jobs are cancelled. Otherwise their completion
        // handlers would call scheduleNext and start queued tasks.
        val queued = synchronized(queueLock) {
            val ids = pendingJobs.keys.toList()
            pendingJobs.clear()
            ids
        }
        queued.forEach { taskId ->
            notificationManager.cancelNotification(taskId)
            mainHandler.post { callback?.onCancelled(taskId) }
        }
        runningJobs.values.forEach { it.cancel(CancellationException("下载已取消")) }
    }

    /**
     * 输出文件：<下载目录>/<vodId>/<剧集名>[_<播放源>].mp4
     */
    fun generateOutputFile(vodId: Int, episodeName: String, playSourceId: String): File {
        // Example: vodId 12, episode "Ep 1" and source "hd 1" give 12/Ep_1_hd_1.mp4. With an empty
        // source the name is 12/Ep_1.mp4, and an episode name that sanitizes to empty becomes
        // "episode".
        val dir = File(getDownloadRootDir(), vodId.toString())
        if (!dir.exists()) dir.mkdirs()
        val episode = sanitizeFileName(episodeName).ifEmpty { "episode" }
        val source = sanitizeFileName(playSourceId)
        val name = if (source.isEmpty()) "$episode.mp4" else "${episode}_$source.mp4"
        return File(dir, name)
    }

    /** 已下载视频的根目录（不放在 Movies 下，避免被短视频缓存清理删除） */
    fun getDownloadRootDir(): File {
        // getExternalFilesDir returns null when external storage is unavailable, and internal
        // storage is used then.
        val base = appContext.getExternalFilesDir(null) ?: appContext.filesDir
        return File(base, DOWNLOAD_DIR_NAME).apply { if (!exists()) mkdirs() }
    }

    /** 分片临时目录的根目录 */
    fun getTempRootDir(): File {
        val base = appContext.getExternalFilesDir(null) ?: appContext.filesDir
        return File(base, TEMP_DIR_NAME).apply { if (!exists()) mkdirs() }
    }

    /**
     * cleanTempFiles parses the task id back out of this task_<id> name.
     */
    private fun getTempDir(taskId: Long): File = File(getTempRootDir(), "$TEMP_TASK_PREFIX$taskId")

    /**
     * Each run of the listed characters or whitespace becomes one underscore, then underscores and
     * dots are trimmed from both ends. Example: " a/b. " becomes "_a_b._" and then "a_b".
     */
    private fun sanitizeFileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").trim('_', '.')

    /**
     * 有空位时启动排队中的任务
     */
    private fun scheduleNext() {
        // Loops until every free slot is filled. The return inside the lock exits scheduleNext
        // when the limit is reached or the queue is empty.
        while (true) {
            val next = synchronized(queueLock) {
                if (runningJobs.size >= maxConcurrentDownloads || pendingJobs.isEmpty()) return
                val first = pendingJobs.entries.first()
                pendingJobs.remove(first.key)
                // The slot is taken before the coroutine starts so that two callers cannot both
                // see a free slot.
                val job = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
                    runDownloadJob(this@M3U8DownloadManager, first.value)
                }
                runningJobs[first.key] = job
                first.value to job
            }
            val (downloadJob, job) = next
            // The handler is registered before start, so the slot is freed however the job ends.
            // remove(key, job) removes only this exact Job, so a newer run of the same id stays.
            // Calling scheduleNext again passes the freed slot to the next queued task.
            job.invokeOnCompletion { cause ->
                runningJobs.remove(downloadJob.taskId, job)
                // Only a cancellation posts onCancelled here. processDownload catches failures,
                // records them and returns without rethrowing.
                if (cause is CancellationException) {
                    notificationManager.cancelNotification(downloadJob.taskId)
                    mainHandler.post { callback?.onCancelled(downloadJob.taskId) }
                }
                scheduleNext()
            }
            job.start()
        }
    }

    /**
     * 设置变化后重新读取并发数；上限变大时立即启动排队任务，变小时正在下载的任务继续完成
     */
    private fun applySettings() {
        // Lowering the limit only blocks new starts, and running tasks continue. downloadSegments
        // reads the segment limit when it starts, so a running task keeps its worker count.
        maxConcurrentDownloads = downloadSettings.maxConcurrentDownloads
        maxConcurrentSegments = downloadSettings.maxConcurrentSegments
        Log.d(TAG, "applySettings: 并行任务=$maxConcurrentDownloads, 分片并发=$maxConcurrentSegments")
        scheduleNext()
    }

    /**
     * 执行一个下载任务：解析 → 分片下载 → 合并 → 完成。
     * 失败写入错误状态并回调 onError；取消（暂停）时不改数据库状态。
     */
    suspend fun processDownload(job: DownloadJob) {
        val taskId = job.taskId
        val title = "${job.vodName} - ${job.episodeName}"
        try {
            // The stored row is used only for its saved progress, so a resumed task's first
            // notification does not start at 0.
            val task = downloadRepository.getTaskById(taskId)
            if (!job.m3u8Url.startsWith("http://") && !job.m3u8Url.startsWith("https://")) {
                throw DownloadFailure(DownloadError.ERROR_INVALID_URL, DownloadError.getErrorMessage(DownloadError.ERROR_INVALID_URL))
            }

            downloadRepository.updateStatus(taskId, DownloadState.PREPARING)
            notificationManager.updateProgress(taskId, title, task?.progress ?: 0)

            val tempDir = getTempDir(taskId)
            // When the temp directory cannot be created, this is reported with the storage-full
            // code.
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                throw DownloadFailure(DownloadError.ERROR_STORAGE_FULL, "无法创建临时目录")
            }
            // The path is saved so recoverStuckMergingTasks can find the segments after a restart.
            downloadRepository.updateTempDirPath(taskId, tempDir.absolutePath)

            // 1. 解析播放列表
            val info = try {
                M3U8Parser().parse(job.m3u8Url)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw failureOf(e, DownloadError.ERROR_PARSE_FAILED, "播放列表解析失败: ${e.message}")
            }
            if (info.tsUrls.isEmpty()) {
                throw DownloadFailure(DownloadError.ERROR_PARSE_FAILED, "播放列表中没有视频分片")
            }
            // The local playlist is written before any segment is fetched.
            // recoverStuckMergingTasks needs it to count segments later.
            writeLocalPlaylist(tempDir, info)
            if (info.duration > 0) downloadRepository.updateActualDuration(taskId, info.duration)

            // Fetched once per run and applied to every segment. When it is null, segments are
            // stored as received.
            val key = if (info.isEncrypted && info.keyUrl != null) fetchBytes(info.keyUrl) else null

            // 2. 下载分片
            downloadRepository.updateStatus(taskId, DownloadState.DOWNLOADING)
            // Returns only when every segment is on disk, and throws otherwise.
            downloadSegments(job, info, tempDir, key)

            // 3. 合并
            mergeSegments(job, tempDir, info.tsUrls.size, info.duration)

            // 4. 完成
            finishTask(job, tempDir)
        } catch (e: CancellationException) {
            Log.d(TAG, "processDownload: 任务 $taskId 已停止")
            // Rethrowing ends the coroutine as cancelled, so the completion handler posts
            // onCancelled. The database status is left to the caller.
            throw e
        } catch (e: Exception) {
            // A stop interrupts the segment reads, which then fail; that is a stop, not an error.
            if (!currentCoroutineContext().isActive) throw CancellationException("下载已停止").apply { initCause(e) }
            // A DownloadFailure keeps its own code. Any other exception goes through failureOf,
            // which gives network errors ERROR_NETWORK and everything else ERROR_UNKNOWN.
            val failure = e as? DownloadFailure ?: failureOf(e, DownloadError.ERROR_UNKNOWN, e.message ?: "未知错误")
            Log.e(TAG, "processDownload: 任务 $taskId 失败: ${failure.message}", e)
            downloadRepository.updateError(taskId, failure.errorCode, failure.message)
            notificationManager.cancelNotification(taskId)
            val message = failure.message ?: DownloadError.getErrorMessage(failure.errorCode)
            mainHandler.post { callback?.onError(taskId, message) }
        }
    }

    /**
     * Example: an UnknownHostException with message "m" becomes ERROR_NETWORK with the message "m
     * (<short network text>)". An existing DownloadFailure is returned unchanged.
     */
    private fun failureOf(e: Exception, fallbackCode: Int, message: String): DownloadFailure = when (e) {
        is DownloadFailure -> e
        is UnknownHostException, is ConnectException, is SocketTimeoutException ->
            DownloadFailure(DownloadError.ERROR_NETWORK, "$message (${DownloadError.getShortErrorMessage(DownloadError.ERROR_NETWORK)})")
        else -> DownloadFailure(fallbackCode, message)
    }

    /**
     * 本地播放列表 playlist.m3u8（segment_N.ts 与各分片时长），用于恢复合并时核对分片是否齐全
     */
    private fun writeLocalPlaylist(tempDir: File, info: M3U8Parser.M3U8Info) {
        // Uses the source's target duration when it is positive, otherwise the longest segment,
        // otherwise 10.0, and the header rounds it up. Example: with no target and segments of 9.5
        // and 10.2 seconds, the header value is 11.
        val target = if (info.targetDuration > 0) info.targetDuration else (info.segmentDurations.maxOrNull() ?: 10.0)
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${kotlin.math.ceil(target).toInt()}\n")
        info.tsUrls.indices.forEach { i ->
            val d = info.segmentDurations.getOrNull(i) ?: 0.0
            sb.append("#EXTINF:").append(d).append(",\n").append(segmentName(i)).append('\n')
        }
        sb.append("#EXT-X-ENDLIST\n")
        File(tempDir, LOCAL_PLAYLIST_NAME).writeText(sb.toString())
    }

    private fun segmentName(index: Int) = "segment_$index.ts"

    /**
     * 并发下载所有缺少的分片。已存在的 segment_N.ts 视为完整（先写 .tmp 再改名），用于暂停后续传。
     */
    private suspend fun downloadSegments(job: DownloadJob, info: M3U8Parser.M3U8Info, tempDir: File, key: ByteArray?) {
        val taskId = job.taskId
        val total = info.tsUrls.size
        val done = AtomicInteger(0)
        val bytes = AtomicLong(0)
        val missing = ArrayList<Int>()
        info.tsUrls.indices.forEach { i ->
            val f = File(tempDir, segmentName(i))
            // A non-empty file counts as done and its size is added to the byte total, which lets
            // a resumed task continue its counts. A zero-length file is fetched again.
            if (f.isFile && f.length() > 0) {
                done.incrementAndGet()
                bytes.addAndGet(f.length())
            } else {
                missing.add(i)
            }
        }
        // Reported before any work, so a resumed task immediately shows its saved share.
        reportProgress(job, done.get(), total, bytes.get())
        if (missing.isEmpty()) return

        // Every missing index is queued up front and the channel is then closed. Each index
        // reaches exactly one worker, and each worker's loop ends when the channel drains.
        val indices = Channel<Int>(Channel.UNLIMITED)
        missing.forEach { indices.trySend(it) }
        indices.close()

        // Example: a setting of 8 with 3 missing segments gives 3 workers, and a setting of 0
        // gives 1 worker.
        val workers = maxConcurrentSegments.coerceAtLeast(1).coerceAtMost(missing.size)
        // If one worker throws, coroutineScope cancels the other workers and rethrows once they
        // have stopped.
        coroutineScope {
            repeat(workers) {
                launch {
                    for (index in indices) {
                        // Lets a worker stop between segments as soon as the task is cancelled.
                        ensureActive()
                        // runInterruptible runs the blocking fetch on this thread and turns
                        // cancellation into a thread interrupt. The read that fails as a result is
                        // then treated as a stop in processDownload.
                        val size = runInterruptible { downloadSegment(job, info.tsUrls[index], index, tempDir, key) }
                        // The counters are atomic because several workers update them at once, and
                        // each report carries the latest totals.
                        val count = done.incrementAndGet()
                        bytes.addAndGet(size)
                        NetworkUtils.recordDownloadedBytes(size)
                        reportProgress(job, count, total, bytes.get())
                    }
                }
            }
        }
        if (done.get() < total) {
            throw DownloadFailure(DownloadError.ERROR_SEGMENT_FAILED, DownloadError.getErrorMessage(DownloadError.ERROR_SEGMENT_FAILED))
        }
    }

    /**
     * 下载（或从播放缓存复制）一个分片，返回其字节数
     */
    private fun downloadSegment(job: DownloadJob, url: String, index: Int, tempDir: File, key: ByteArray?): Long {
        val target = File(tempDir, segmentName(index))
        val partial = File(tempDir, segmentName(index) + ".tmp")

        val cached = VideoCacheManager.findReusableSegmentCacheFile(
            videoName = job.vodName,
            sourceName = "",
            episodeName = job.episodeName,
            segmentUrl = url,
            m3u8Url = job.m3u8Url
        )
        if (cached != null) {
            // A cached copy goes through the same .tmp file, decryption and rename as a fetched
            // one.
            cached.copyTo(partial, overwrite = true)
        } else {
            var lastError: Exception? = null
            var ok = false
            // Network errors are retried up to 3 times with a sleep of 1000 ms times the attempt
            // number after each failure. Three failures sleep 1 s, 2 s and 3 s, for 6 s in total.
            for (attempt in 1..SEGMENT_RETRY_COUNT) {
                try {
                    downloadToFile(url, partial)
                    ok = true
                    break
                } catch (e: SegmentHttpException) {
                    // An HTTP error answer will not change on a retry.
                    lastError = e
                    break
                } catch (e: IOException) {
                    lastError = e
                    // An interrupt means the task was stopped, so the retry loop gives up at once
                    // without sleeping.
                    if (Thread.currentThread().isInterrupted) break
                    Thread.sleep(SEGMENT_RETRY_DELAY_MS * attempt)
                }
            }
            if (!ok) {
                partial.delete()
                val e = lastError ?: IOException("unknown")
                val message = "分片 ${index + 1} 下载失败: ${e.message}"
                // HTTP errors keep the segment-failure code, while connection errors become
                // ERROR_NETWORK through failureOf.
                throw if (e is SegmentHttpException) DownloadFailure(DownloadError.ERROR_SEGMENT_FAILED, message)
                else failureOf(e, DownloadError.ERROR_SEGMENT_FAILED, message)
            }
        }
        // Decryption runs on the .tmp file before the rename, so segment_N.ts only ever holds a
        // finished, decrypted segment. An interrupted decryption leaves a .tmp that cleanTempFiles
        // removes.
        if (key != null) decryptSegment(partial, key, index)
        if (!partial.renameTo(target)) {
            partial.delete()
            throw DownloadFailure(DownloadError.ERROR_STORAGE_FULL, "分片 ${index + 1} 保存失败")
        }
        // This size is what the worker adds to the task's byte count.
        return target.length()
    }

    /**
     * Because it extends IOException, it must be caught before IOException in downloadSegment for
     * the no-retry rule to apply.
     */
    private class SegmentHttpException(message: String) : IOException(message)

    /**
     * A non-2xx answer throws before any bytes are written. Otherwise the body is streamed into
     * the file, replacing earlier content.
     */
    private fun downloadToFile(url: String, file: File) {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw SegmentHttpException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("响应为空")
            file.outputStream().use { out -> body.byteStream().copyTo(out) }
        }
    }

    /**
     * Reads the whole body into memory. HTTP and I/O errors become ERROR_PARSE_FAILED, or
     * ERROR_NETWORK for connection errors.
     */
    private fun fetchBytes(url: String): ByteArray {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
        try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw SegmentHttpException("HTTP ${response.code}")
                return response.body?.bytes() ?: throw IOException("响应为空")
            }
        } catch (e: IOException) {
            throw failureOf(e, DownloadError.ERROR_PARSE_FAILED, "密钥下载失败: ${e.message}")
        }
    }

    /**
     * AES-128 分片解密。播放列表未给出 IV 时按 HLS 规定以分片序号作 IV（解析器不保留媒体序号，从 0 计）。
     */
    private fun decryptSegment(file: File, key: ByteArray, index: Int) {
        // The IV is 16 bytes, with the sequence number stored big-endian in the last 8 bytes and
        // zeros before it. Example: index 258 (0x0102) sets iv[14] to 0x01 and iv[15] to 0x02.
        val iv = ByteArray(16)
        var seq = index.toLong()
        for (i in 15 downTo 8) {
            iv[i] = (seq and 0xff).toByte()
            seq = seq shr 8
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // The whole segment is held in memory. doFinal removes the padding before the file is
        // overwritten.
        file.writeBytes(cipher.doFinal(file.readBytes()))
    }

    private suspend fun reportProgress(job: DownloadJob, done: Int, total: Int, bytes: Long) {
        // Integer percent, rounded down. Example: 7 of 30 segments gives 23.
        val progress = if (total > 0) done * 100 / total else 0
        downloadRepository.updateProgress(job.taskId, progress, bytes)
        notificationManager.updateProgress(job.taskId, "${job.vodName} - ${job.episodeName}", progress)
        mainHandler.post { callback?.onProgress(job.taskId, progress, done, total) }
    }

    /**
     * 用 FFmpeg 把 segment_0..N-1.ts 按序号顺序无损拼接为输出文件
     */
    private suspend fun mergeSegments(job: DownloadJob, tempDir: File, totalSegments: Int, totalDurationSec: Double) {
        val taskId = job.taskId
        downloadRepository.updateStatus(taskId, DownloadState.MERGING)
        notificationManager.updateProgress(taskId, "${job.vodName} - ${job.episodeName} (合成中)", 0)

        // Only complete segment_N.ts names match, so .tmp files are left out. Indices at or beyond
        // totalSegments, which a longer earlier playlist could have left behind, are excluded
        // before sorting with SegmentFileComparator.
        val segments = (tempDir.listFiles() ?: emptyArray())
            .filter { it.isFile && SEGMENT_FILE_REGEX.matches(it.name) }
            .filter { (it.name.removePrefix("segment_").removeSuffix(".ts").toIntOrNull() ?: -1) < totalSegments }
            .sortedWith(SegmentFileComparator())
        if (segments.size < totalSegments) {
            throw DownloadFailure(DownloadError.ERROR_SEGMENT_FAILED, "分片不完整: ${segments.size}/$totalSegments")
        }

        // The segments are joined byte for byte (concatf protocol: one path a line), so the
        // timestamps run on as in the stream; the concat demuxer would restart each file at the
        // previous file's duration and let sound and picture drift apart.
        val listFile = File(tempDir, CONCAT_LIST_NAME)
        // The list holds one absolute path per line and ends with a newline.
        listFile.writeText(segments.joinToString("\n") { it.absolutePath } + "\n")

        job.outputFile.parentFile?.mkdirs()
        // -c copy joins the data without re-encoding, +faststart places the index at the front of
        // the mp4, and -y overwrites an earlier output.
        val command = "-i \"concatf:${listFile.absolutePath}\" -c copy -movflags +faststart -y \"${job.outputFile.absolutePath}\""
        val statistics = MergeStatisticsCallback(totalDurationSec, this, taskId, job.vodName, job.episodeName)

        // The coroutine waits until cont is resumed, and cont is handed to
        // SessionCompletionListener. If the task is cancelled, FfmpegCancelHandler receives the
        // running session.
        val session: Session = suspendCancellableCoroutine { cont ->
            val ffmpegSession = FFmpegKit.executeAsync(command, SessionCompletionListener(cont), null, statistics)
            cont.invokeOnCancellation(FfmpegCancelHandler(ffmpegSession))
        }
        // Waiting for the pending progress writes happens before the final status is set.
        awaitMergeProgressWrites()

        // Success needs both a success code and a non-empty output file. On failure, the partial
        // file is deleted and the last three non-blank lines of FFmpeg output are added to the
        // message.
        if (!ReturnCode.isSuccess(session.returnCode) || !job.outputFile.isFile || job.outputFile.length() == 0L) {
            job.outputFile.delete()
            val tail = session.output.lines().filter { it.isNotBlank() }.takeLast(3).joinToString(" / ")
            throw DownloadFailure(
                DownloadError.ERROR_MERGE_FAILED,
                "${DownloadError.getErrorMessage(DownloadError.ERROR_MERGE_FAILED)} (${session.returnCode}) $tail".trim()
            )
        }
    }

    /**
     * MergeStatisticsCallback writes each progress report from its own coroutine in [scope]; they are
     * all launched before the session completes. Waiting for them keeps a late one from writing its
     * merging status over the final state.
     */
    private suspend fun awaitMergeProgressWrites() {
        // Joins every child of scope except the caller and the download jobs in runningJobs at the
        // moment of the snapshot.
        val own = currentCoroutineContext()[Job]
        val downloads = runningJobs.values.toSet()
        scope.coroutineContext[Job]?.children?.filter { it != own && it !in downloads }?.toList()?.forEach { it.join() }
    }

    /**
     * The final size, 100% progress and completed state are written in that order. Without
     * auto-delete, the temp directory stays until cleanTempFiles removes it at startup because the
     * task is COMPLETED.
     */
    private suspend fun finishTask(job: DownloadJob, tempDir: File) {
        val taskId = job.taskId
        downloadRepository.updateEstimatedSize(taskId, job.outputFile.length())
        downloadRepository.updateProgress(taskId, 100, job.outputFile.length())
        downloadRepository.updateCompleted(taskId, job.outputFile.absolutePath)
        if (downloadSettings.isAutoDeleteTemp) {
            tempDir.deleteRecursively()
        }
        notificationManager.cancelNotification(taskId)
        Log.d(TAG, "processDownload: 任务 $taskId 完成 ${job.outputFile.absolutePath} (${job.outputFile.length()}B)")
        mainHandler.post { callback?.onCompleted(taskId, job.outputFile) }
    }

    /**
     * 启动时清理上次运行残留的临时文件：
     * 任务已不存在、已完成或已取消的分片目录整个删除；其余任务只删除未写完的 .tmp 分片，以便续传。
     */
    suspend fun cleanTempFiles() {
        // Entries that do not match task_<number>, including plain files, are deleted outright.
        // removed counts both whole directories and single .tmp files.
        val root = getTempRootDir()
        var removed = 0
        (root.listFiles() ?: emptyArray()).forEach { dir ->
            val taskId = if (dir.isDirectory && dir.name.startsWith(TEMP_TASK_PREFIX)) {
                dir.name.removePrefix(TEMP_TASK_PREFIX).toLongOrNull()
            } else null
            if (taskId == null) {
                if (dir.deleteRecursively()) removed++
                return@forEach
            }
            // A task that is running now keeps everything, including its partly written .tmp
            // files.
            if (runningJobs.containsKey(taskId)) return@forEach
            val task = downloadRepository.getTaskById(taskId)
            if (task == null || task.status == DownloadState.COMPLETED || task.status == DownloadState.CANCELLED) {
                if (dir.deleteRecursively()) removed++
            } else {
                // Finished segments and the local playlist stay, so the next run downloads only
                // the missing segments.
                dir.listFiles { f -> f.name.endsWith(".tmp") }?.forEach { if (it.delete()) removed++ }
            }
        }
        Log.d(TAG, "cleanTempFiles: 清理 $removed 项")
    }

    /**
     * 旧版下载把剧集存为本地 m3u8 播放列表加分片。把仍在的合并为一个 mp4；播放列表已不在的清除本地路径。
     */
    suspend fun migrateLegacyM3u8Tasks() {
        // FFmpeg.execute blocks this coroutine's thread until each merge finishes.
        val tasks = downloadRepository.getCompletedM3u8Tasks()
        for (task in tasks) {
            val playlist = task.localPath?.let { File(it) }
            // When the playlist file is gone, only the stored path is cleared and nothing is
            // merged.
            if (playlist == null || !playlist.isFile) {
                downloadRepository.clearLocalPath(task.id)
                continue
            }
            val output = generateOutputFile(task.vodId, task.episodeName, task.playSourceId)
            val command = "-allowed_extensions ALL -i \"${playlist.absolutePath}\" -c copy -movflags +faststart -y \"${output.absolutePath}\""
            val session = FFmpegKit.execute(command)
            if (ReturnCode.isSuccess(session.returnCode) && output.isFile && output.length() > 0) {
                downloadRepository.updateCompleted(task.id, output.absolutePath)
                val legacyDir = playlist.parentFile
                playlist.delete()
                // The old directory is removed only when it differs from the new output directory.
                // When both are the same, only the playlist file is deleted, so the new mp4
                // survives.
                if (legacyDir != null && legacyDir != output.parentFile) legacyDir.deleteRecursively()
                Log.d(TAG, "migrateLegacyM3u8Tasks: 任务 ${task.id} 已迁移到 ${output.absolutePath}")
            } else {
                output.delete()
                Log.w(TAG, "migrateLegacyM3u8Tasks: 任务 ${task.id} 合并失败，保留原播放列表")
            }
        }
    }

    /**
     * 恢复上次退出时卡在合并中的任务：分片齐全则重新合并；缺分片则改为暂停（续传时补齐）；临时目录已没有则记为合并失败。
     */
    suspend fun recoverStuckMergingTasks() {
        val tasks = downloadRepository.getStuckMergingTasks()
        for (task in tasks) {
            // Skips a task that is running now, because its own run will handle the merge.
            if (runningJobs.containsKey(task.id)) continue
            val tempDir = task.tempDirPath?.let { File(it) }
            val playlist = tempDir?.let { File(it, LOCAL_PLAYLIST_NAME) }
            if (tempDir == null || !tempDir.isDirectory || playlist == null || !playlist.isFile) {
                downloadRepository.updateError(task.id, DownloadError.ERROR_MERGE_FAILED, "合并中断且临时文件已丢失，请重新下载")
                continue
            }
            // The temp directory is given as the base, and only the entry count and total duration
            // are used from the result.
            val info = M3U8Parser().parseContent(playlist.readText(), tempDir.absolutePath + "/")
            val total = info.tsUrls.size
            val present = (0 until total).count { File(tempDir, segmentName(it)).let { f -> f.isFile && f.length() > 0 } }
            // Example: 40 of 50 segments present sets the task to paused at 80%. An empty playlist
            // sets it to paused at 0.
            if (total == 0 || present < total) {
                val progress = if (total > 0) present * 100 / total else 0
                downloadRepository.updatePaused(task.id, progress)
                continue
            }
            // The job is rebuilt from the stored row, with the output path generated the same way
            // as for a new download.
            val job = jobOf(task)
            try {
                mergeSegments(job, tempDir, total, info.duration)
                finishTask(job, tempDir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are recorded in the database without a callback. A
                // CancellationException is rethrown above so the caller's coroutine can stop.
                val code = (e as? DownloadFailure)?.errorCode ?: DownloadError.ERROR_MERGE_FAILED
                downloadRepository.updateError(task.id, code, e.message)
                notificationManager.cancelNotification(task.id)
            }
        }
    }

    private fun jobOf(task: DownloadTaskEntity) = DownloadJob(
        taskId = task.id,
        m3u8Url = task.episodeUrl,
        outputFile = generateOutputFile(task.vodId, task.episodeName, task.playSourceId),
        vodName = task.vodName,
        episodeName = task.episodeName,
        playSourceId = task.playSourceId,
        vodPic = task.vodPic
    )

    companion object {
        private const val TAG = "M3U8DownloadManager"
        private const val USER_AGENT = "EvdaNex-App/1.0"
        private const val CONNECT_TIMEOUT_SECONDS = 30L
        private const val READ_TIMEOUT_SECONDS = 60L
        private const val SEGMENT_RETRY_COUNT = 3
        private const val SEGMENT_RETRY_DELAY_MS = 1000L

        const val DOWNLOAD_DIR_NAME = "video_downloads"
        const val TEMP_DIR_NAME = "m3u8_temp"
        const val TEMP_TASK_PREFIX = "task_"
        const val LOCAL_PLAYLIST_NAME = "playlist.m3u8"
        const val CONCAT_LIST_NAME = "concat_list.txt"
        private val SEGMENT_FILE_REGEX = Regex("segment_\\d+\\.ts")

        @Volatile
        private var INSTANCE: M3U8DownloadManager? = null

        fun getInstance(
            context: Context,
            downloadRepository: DownloadRepository,
            notificationManager: DownloadNotificationManager
        ): M3U8DownloadManager {
            // Double-checked locking on a volatile field. Once the instance exists, later calls
            // ignore their arguments and return it.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: M3U8DownloadManager(context, downloadRepository, notificationManager).also { INSTANCE = it }
            }
        }

        /**
         * 下载设置（并行任务数、分片并发数等）变化后调用，立即对下载引擎生效
         */
        fun notifySettingsChanged() {
            // Does nothing before the first getInstance call.
            INSTANCE?.applySettings()
        }
    }
}
