/*
 * Queues and runs music downloads from two sources, keeping each task's state in the download
 * repository and pushing progress, completion, pause, cancel and failure events to registered
 * listeners. addDownloadTask only records a PENDING row, or returns an already completed one.
 * startDownload then launches a coroutine on a shared IO scope that waits for a semaphore permit
 * and runs performDownload. performDownload resolves a URL, streams the audio into a .tmp file,
 * fetches cover art, the artist image and lyrics, and finally writes tags. Per-task pause and
 * cancel flags in concurrent maps, together with the Job map, form the shared state that the read
 * loop checks and that each coroutine's finally block clears.
 */
package com.evdanex.video.music.download

import com.evdanex.video.data.db.entity.MusicDownloadStatus
import kotlinx.coroutines.flow.first
import android.content.Context
import android.util.Log
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.dao.MusicDownloadTaskDao
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.api.kw.KwUrlResolveResult
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.music.utils.AudioTagger
import com.evdanex.video.music.utils.MusicFileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 音乐下载管理器
 * 负责音乐下载任务的管理和执行
 */
class MusicDownloadManager private constructor(context: Context) {

    /**
     * Holds only the application context, because this object is a process-wide singleton created
     * through getInstance.
     */
    private val appContext = context.applicationContext
    private val settingsManager = MusicSettingsManager.getInstance(appContext)
    private val neteaseHandler = NeteaseSearchHandler.getInstance(appContext)

    /**
     * Shared client used only for the audio stream; the image downloads build their own default
     * clients. Its 30-second read timeout is what turns a stalled stream into the
     * SocketTimeoutException that performDownload retries as a stall.
     */
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * SupervisorJob keeps one failed download from cancelling its siblings or the scope. IO
     * dispatcher because downloadFile makes blocking execute() calls and stream reads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Assigned in init from the database DAO; every status, progress and completion write goes
     * through it.
     */
    private val downloadRepository: MusicDownloadRepository
    /**
     * A var because refreshConcurrentCount swaps in a new instance; its permit count is the
     * concurrent download limit from settings.
     */
    private var semaphore: Semaphore

    // 下载任务管理
    internal val downloadJobs = ConcurrentHashMap<Long, Job>()
    /**
     * Per-task flags polled on every buffer read in downloadFile. startDownload and resumeDownload
     * put fresh false values, and the job's finally block removes both entries.
     */
    private val pausedFlags = ConcurrentHashMap<Long, AtomicBoolean>()
    private val cancelledFlags = ConcurrentHashMap<Long, AtomicBoolean>()

    // 下载进度监听器
    private val listeners = mutableListOf<DownloadProgressListener>()
    /**
     * Guards listeners. Each notify method calls every listener while holding this lock on the
     * download's IO thread, so add and remove from other threads wait until it finishes.
     */
    private val listenersLock = Any()

    /**
     * The repository and semaphore are assigned before the migration starts, because the migration
     * launches work on the scope.
     */
    init {
        // 初始化下载仓库
        val database = AppDatabase.getDatabase(appContext)
        // The repository wraps the DAO that the migration below also receives directly.
        downloadRepository = MusicDownloadRepository(database.musicDownloadTaskDao())
        // The permit count is read once here; later setting changes take effect only through
        // refreshConcurrentCount.
        semaphore = Semaphore(settingsManager.downloadConcurrentCount)
        // 执行一次性 canonicalId 归一迁移
        migrateCanonicalIds(database.musicDownloadTaskDao())
    }

    /**
     * 一次性迁移：重新生成已有任务的 canonicalId，完成后记录标记，之后不再执行。
     */
    private fun migrateCanonicalIds(dao: MusicDownloadTaskDao) {
        // Private preferences file that stores the one-time migration flag.
        val prefs = appContext.getSharedPreferences("music_download_manager", Context.MODE_PRIVATE)
        // Once the flag is true, nothing is launched, so later constructions skip the migration.
        if (prefs.getBoolean(KEY_CANONICAL_ID_MIGRATED_V1, false)) return

        // Runs in the IO scope so the constructor, and with it getInstance, does not wait on
        // database work.
        scope.launch {
            migrateCanonicalIds(dao, prefs)
        }
    }

    /**
     * 添加下载进度监听器
     */
    fun addListener(listener: DownloadProgressListener) {
        // The contains check means registering the same listener twice adds it only once.
        synchronized(listenersLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    /**
     * 移除下载进度监听器
     */
    fun removeListener(listener: DownloadProgressListener) {
        synchronized(listenersLock) {
            listeners.remove(listener)
        }
    }

    /**
     * 通知进度更新
     */
    private fun notifyProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {
        // Runs on the download coroutine's thread, so listeners that touch UI must switch threads
        // themselves.
        synchronized(listenersLock) {
            listeners.forEach { it.onProgress(taskId, progress, speed, downloadedBytes, totalBytes) }
        }
    }

    /**
     * 通知下载完成
     */
    private fun notifyCompleted(taskId: Long, localPath: String) {
        synchronized(listenersLock) {
            listeners.forEach { it.onCompleted(taskId, localPath) }
        }
    }

    /**
     * 通知下载失败
     */
    private fun notifyFailed(taskId: Long, error: String) {
        synchronized(listenersLock) {
            listeners.forEach { it.onFailed(taskId, error) }
        }
    }

    /**
     * 通知下载暂停
     */
    private fun notifyPaused(taskId: Long) {
        synchronized(listenersLock) {
            listeners.forEach { it.onPaused(taskId) }
        }
    }

    /**
     * 通知下载取消
     */
    private fun notifyCancelled(taskId: Long) {
        synchronized(listenersLock) {
            listeners.forEach { it.onCancelled(taskId) }
        }
    }

    /**
     * 添加下载任务
     * 返回任务ID
     */
    suspend fun addDownloadTask(
        music: Music,
        brType: MusicBrType
    ): Long {
        // 检查是否已下载（按 musicId 精确匹配）
        val existing = downloadRepository.getTaskByMusicId(music.id)
        // Only a COMPLETED row with the same musicId short-circuits. A PAUSED or FAILED row for
        // that musicId falls through, so a second row can be inserted.
        if (existing != null && existing.status == MusicDownloadStatus.COMPLETED) {
            Log.d(TAG, "音乐已下载: ${music.name}")
            return existing.id
        }

        // 跨源去重：按 canonicalId 检查其他来源是否已下载过
        val crossSourceTask = downloadRepository.getDownloadedTaskByCanonicalId(music.canonicalId)
        // A completed task from another source with the same canonicalId is returned instead. The
        // caller then gets an id whose musicId differs from music.id.
        if (crossSourceTask != null) {
            Log.d(TAG, "音乐已通过其他来源下载 (canonicalId=${music.canonicalId}): ${music.name}")
            return crossSourceTask.id
        }

        // 创建新任务
        val task = MusicDownloadTaskEntity(
            musicId = music.id,
            musicName = music.name,
            artistName = music.artists,
            albumName = music.album,
            source = music.source.name,
            brType = brType.label,
            duration = music.duration,
            status = MusicDownloadStatus.PENDING,
            coverUrl = music.coverUrl,
            artistId = music.artistId,
            albumId = music.albumId,
            canonicalId = music.canonicalId
        )

        // The new row is only PENDING; nothing downloads until the caller passes this id to
        // startDownload.
        val id = downloadRepository.insertTask(task)
        Log.d(TAG, "添加下载任务: ${music.name}, taskId=$id, canonicalId=${music.canonicalId}")
        return id
    }

    /**
     * 开始下载任务
     */
    fun startDownload(taskId: Long) {
        // Makes repeated calls for an id that already has a job a no-op; startAll depends on this
        // to skip running tasks.
        if (downloadJobs.containsKey(taskId)) {
            Log.w(TAG, "任务已在下载中: $taskId")
            return
        }

        // 初始化标志
        pausedFlags[taskId] = AtomicBoolean(false)
        // A fresh flag pair here replaces any leftover values from an earlier run of the same id.
        cancelledFlags[taskId] = AtomicBoolean(false)

        val job = scope.launch {
            try {
                // The semaphore is captured into a local so the permit is released on the same
                // instance it was taken from, even if refreshConcurrentCount replaces the field in
                // between.
                val permits = semaphore
                // Suspends until a permit is free. With a limit of 2, a third started task waits
                // here while its row still says PENDING.
                permits.acquire()
                try {
                    // performDownload handles its own failures, so only cancellation normally
                    // propagates out of this call.
                    performDownload(taskId)
                } finally {
                    // Released in finally, so a cancelled or failed download still frees its slot.
                    permits.release()
                }
            } finally {
                // Cleanup runs after completion, failure or cancellation, so a later startDownload
                // for this id is accepted again.
                downloadJobs.remove(taskId)
                pausedFlags.remove(taskId)
                cancelledFlags.remove(taskId)
            }
        }

        // Stored after launch returns; from then on pauseDownload and cancelDownload can find the
        // job by id.
        downloadJobs[taskId] = job
    }

    /**
     * 暂停下载
     */
    fun pauseDownload(taskId: Long) {
        // The flag is set before the job is cancelled. Cancellation takes effect at the
        // coroutine's next suspension point, such as the semaphore wait, a repository call or the
        // retry delay.
        pausedFlags[taskId]?.set(true)
        downloadJobs[taskId]?.cancel()

        // The paused status is written with the progress already stored on the row. This runs even
        // when no job exists, so pausing an idle task still marks it paused and notifies.
        scope.launch {
            val task = downloadRepository.getTaskById(taskId)
            if (task != null) {
                downloadRepository.updatePaused(taskId, task.progress)
                notifyPaused(taskId)
            }
        }
    }

    /**
     * 恢复下载
     */
    fun resumeDownload(taskId: Long) {
        // Only PAUSED or FAILED tasks are restarted; any other status is ignored without notice.
        scope.launch {
            val task = downloadRepository.getTaskById(taskId)
            // FAILED is accepted so rows marked failed by checkCompletedFilesExist, or by a
            // rejected download, can be retried.
            if (task != null &&
                (task.status == MusicDownloadStatus.PAUSED || task.status == MusicDownloadStatus.FAILED)) {
                // 重置标志并重新开始下载
                pausedFlags[taskId] = AtomicBoolean(false)
                // startDownload puts fresh flags again immediately afterwards, so these values
                // matter only in the gap before it runs.
                cancelledFlags[taskId] = AtomicBoolean(false)
                
                // 更新任务状态
                downloadRepository.updateStatus(taskId, MusicDownloadStatus.PENDING)
                
                // 开始下载
                startDownload(taskId)
            }
        }
    }

    /**
     * 取消下载
     */
    fun cancelDownload(taskId: Long) {
        // Like pause, the flag is set first and then the job is cancelled.
        cancelledFlags[taskId]?.set(true)
        downloadJobs[taskId]?.cancel()

        // The cancelled status and the listener event are written even if the task had no running
        // job.
        scope.launch {
            downloadRepository.updateCancelled(taskId)
            notifyCancelled(taskId)
        }
    }

    /**
     * 开始全部下载
     */
    fun startAll() {
        scope.launch {
            val activeTasks = downloadRepository.getActiveTasks()
            // Every list the flow emits is walked, and startDownload skips ids that already have a
            // job, so tasks repeated in later emissions are not started twice.
            activeTasks.collect { tasks ->
                tasks.forEach { task ->
                    startDownload(task.id)
                }
            }
        }
    }

    /**
     * 暂停全部下载
     */
    fun pauseAll() {
        // Iterating ConcurrentHashMap keys tolerates the entries that job finally blocks remove
        // while pauseDownload cancels them.
        downloadJobs.keys.forEach { taskId ->
            pauseDownload(taskId)
        }
    }

    /**
     * 清空已完成
     */
    suspend fun clearCompleted() {
        downloadRepository.deleteCompletedTasks()
    }

    /**
     * 根据ID获取任务
     */
    suspend fun getTaskById(taskId: Long): MusicDownloadTaskEntity? {
        return downloadRepository.getTaskById(taskId)
    }

    /**
     * 已完成且文件仍存在的歌曲 canonicalId 集合
     */
    suspend fun queryDownloadedCanonicalIds(): Set<String> =
        downloadRepository.getCompletedTasks().first()
            .filter { !it.localPath.isNullOrEmpty() && File(it.localPath).exists() }
            .mapNotNull { it.canonicalId?.ifEmpty { null } }
            .toSet()

    /**
     * 已完成任务的文件被删除时，把任务标为失败，歌曲可重新下载
     */
    suspend fun checkCompletedFilesExist() {
        // first() takes one snapshot of completed tasks. A task with an empty path or a missing
        // file becomes FAILED, which resumeDownload accepts and addDownloadTask no longer treats
        // as already downloaded.
        downloadRepository.getCompletedTasks().first().forEach { task ->
            if (task.localPath.isNullOrEmpty() || !File(task.localPath).exists()) {
                downloadRepository.updateError(task.id, MusicDownloadStatus.FAILED)
            }
        }
    }

    /**
     * 该歌曲（按 canonicalId）是否已下载且文件存在
     */
    suspend fun isSongDownloaded(canonicalId: String): Boolean =
        downloadRepository.getDownloadedPathByCanonicalId(canonicalId)?.let { File(it).exists() } == true

    /**
     * 数据库中仍为下载中、但本进程没有对应下载协程的任务（如进程被杀）改为暂停，可继续下载
     */
    suspend fun syncAllTaskStatesFromDatabase() {
        // Only rows without a job in this map are changed, so this is meant for a time when
        // downloadJobs reflects the live coroutines, such as startup. Each changed row keeps its
        // stored progress.
        downloadRepository.getTasksByStatus(MusicDownloadStatus.DOWNLOADING).first().forEach { task ->
            if (!downloadJobs.containsKey(task.id)) downloadRepository.updatePaused(task.id, task.progress)
        }
    }

    /**
     * 执行下载任务
     */
    private suspend fun performDownload(taskId: Long) {
        // Re-reads the row, so the stored source, quality label and metadata are used rather than
        // anything passed to addDownloadTask.
        val task = downloadRepository.getTaskById(taskId)
        // A missing row gets a listener event but no database write, because there is nothing to
        // update.
        if (task == null) {
            notifyFailed(taskId, "任务不存在")
            return
        }

        // The DOWNLOADING status is written inside the try, so a failure right after it still ends
        // with updateError.
        try {
            // 更新任务状态
            downloadRepository.updateStatus(taskId, MusicDownloadStatus.DOWNLOADING)

            // Rebuilds a Music object from the row with an empty artistPicUrl, so
            // downloadArtistImage always falls back to an artistId lookup. MusicSource.valueOf
            // throws on an unknown name, and that failure is marked as FAILED below.
            val music = Music(
                id = task.musicId,
                name = task.musicName,
                artists = task.artistName,
                album = task.albumName,
                albumId = "",
                artistPicUrl = "",
                artistId = task.artistId ?: "",
                coverUrl = task.coverUrl ?: "",
                duration = task.duration,
                source = MusicSource.valueOf(task.source),
                brTypes = listOfNotNull(MusicBrType.fromLabel(task.brType))
            )

            // Falls back to MP3_320 when the stored label matches no type.
            val brType = MusicBrType.fromLabel(task.brType) ?: MusicBrType.MP3_320

            // 获取下载链接
            val downloadUrl = getDownloadUrl(music, brType)
            // A null or empty URL fails the task. For KUWO a resolve failure is thrown inside
            // getDownloadUrl with the provider's own reason.
            if (downloadUrl.isNullOrEmpty()) {
                throw Exception("获取下载链接失败")
            }

            // 检查音频质量过滤
            if (!checkAudioFormatFilter(brType)) {
                // The format filter runs after URL resolution, so a rejected task has already made
                // its lookup call, and it ends as FAILED with this message.
                throw Exception("音频格式不符合过滤条件: ${brType.extension}")
            }

            // 检查伴奏过滤
            if (settingsManager.isIgnoreAccompaniment && isAccompaniment(music.name)) {
                // Accompaniment rejection is reported as a failure too, so the task can later be
                // resumed from FAILED.
                throw Exception("跳过伴奏: ${music.name}")
            }

            // 生成文件名
            var fileName = generateFileName(music, brType)
            // Root folder from settings. The generated file name decides the audio file's parent
            // directory, which holds the lrc and cover files.
            val downloadPath = settingsManager.downloadPath

            // 下载音频文件
            var audioFile = File(downloadPath, "$fileName.${brType.extension}")

            // 保存lrc文件路径
            val audioDir = audioFile.parentFile
            // Lyric name comes from MusicFileUtils with settings, separately from the audio name,
            // so the two base names can differ.
            val lyricFileName = generateLyricFileName(music)
            
            // 目标文件已存在：标记任务并复用已有文件，不再重新下载
            if (audioFile.exists()) {
                // An existing target file is reused: the row's brType is replaced with a fixed
                // label and saved, and then only lyrics, images and tags are refreshed.
                val oldTask = task.copy(brType = "旧文件")
                downloadRepository.updateTask(oldTask)

                // 优先使用已存在的歌词，没有时再下载
                val existingLyric = readExistingLyric(audioDir!!, lyricFileName)
                    ?: downloadLyric(music, audioDir, lyricFileName)

                // audioDir is non-null here because an existing file always has a parent.
                downloadCoverImage(music, audioDir)
                // Artist images go one level up from the album directory.
                downloadArtistImage(music, audioDir.parentFile)

                // Tags are rewritten on the existing file, embedding the cover.jpg fetched just
                // above if one exists.
                writeAudioTags(music, audioFile, existingLyric, audioDir)

                // Records the reused file as completed with whichever lyric text was found or
                // downloaded.
                downloadRepository.updateCompletedWithLyric(taskId, audioFile.absolutePath, existingLyric)
                notifyCompleted(taskId, audioFile.absolutePath)
                return
            }
            
            // 删除目标歌词文件（如果已存在）
            val targetLyricFile = File(audioDir, "$lyricFileName.lrc")
            // A stale lrc is removed because downloadLyric only writes when the file is absent;
            // without this the old lyrics would stay on disk.
            if (targetLyricFile.exists()) {
                targetLyricFile.delete()
            }

            // 确保目录存在
            audioDir?.mkdirs()

            // 开始下载音频文件，中断或停滞时延时重试
            var retryCount = 0
            // Up to MAX_DOWNLOAD_RETRIES + 1 attempts, with waits of 1, 2 and 3 seconds, and each
            // attempt restarts from byte 0. SocketTimeoutException extends IOException, so its
            // catch must come first to be logged as a stall. Plain Exceptions from downloadFile,
            // such as an HTTP error code or an empty body, are not caught here and fail the task
            // at once.
            while (true) {
                try {
                    // Returns normally both after a full transfer and when the pause or cancel
                    // flag stops the read loop.
                    downloadFile(taskId, downloadUrl, audioFile)
                    break
                } catch (e: SocketTimeoutException) {
                    retryCount++
                    if (retryCount > MAX_DOWNLOAD_RETRIES) {
                        throw Exception("下载停滞：长时间未收到数据，已重试 3 次仍失败", e)
                    }
                    Log.w(TAG, "下载停滞，第 $retryCount/3 次重试: taskId=$taskId")
                    // delay suspends, so a pause or cancel during the back-off throws
                    // CancellationException, which is rethrown below.
                    delay(retryCount * 1000L)
                } catch (e: IOException) {
                    retryCount++
                    if (retryCount > MAX_DOWNLOAD_RETRIES) {
                        throw e
                    }
                    Log.w(TAG, "下载中断，第 $retryCount/3 次重试: taskId=$taskId, ${e.message}")
                    delay(retryCount * 1000L)
                }
            }

            // 下载封面和歌手图片
            downloadCoverImage(music, audioDir)
            // audioDir may be null here, in which case the safe call passes null and the artist
            // image is skipped.
            downloadArtistImage(music, audioDir?.parentFile)

            // 下载并写入LRC（统一规范化时间戳）
            val lrcContent = if (audioDir != null) downloadLyric(music, audioDir, lyricFileName) else null

            // 写入元信息（使用现有封面）
            writeAudioTags(music, audioFile, lrcContent, audioDir)

            // 更新下载完成
            val localPath = audioFile.absolutePath
            // Stores the raw lyric text returned by downloadLyric; only the lrc file on disk gets
            // normalized timestamps.
            downloadRepository.updateCompletedWithLyric(taskId, localPath, lrcContent)
            notifyCompleted(taskId, localPath)

        } catch (e: CancellationException) {
            // 任务被取消或暂停，不更新状态
            throw e
        } catch (e: Exception) {
            // Every non-cancellation failure lands here, including filter and accompaniment
            // rejections, so the task becomes FAILED and can be resumed.
            Log.e(TAG, "下载失败: ${e.message}", e)
            downloadRepository.updateError(taskId)
            notifyFailed(taskId, e.message ?: "未知错误")
        }
    }

    /**
     * 获取下载链接
     */
    private suspend fun getDownloadUrl(music: Music, brType: MusicBrType): String? {
        // The when covers both sources with no else branch, so a new MusicSource value would need
        // a branch here.
        return when (music.source) {
            MusicSource.NETEASE -> {
                neteaseHandler.getDownloadUrl(music.id, brType)
            }
            MusicSource.KUWO -> {
                // 移除MUSIC_前缀
                val musicId = music.id.replace("MUSIC_", "")
                // A Failure is turned into an exception whose message is the reason, and
                // performDownload passes that message to notifyFailed.
                when (val kwResult = KwSearchHandler.getDownloadUrlResult(musicId, brType)) {
                    is KwUrlResolveResult.Success -> kwResult.url
                    is KwUrlResolveResult.Failure -> throw Exception(kwResult.reason)
                }
            }
        }
    }

    /**
     * 检查音频质量过滤
     */
    private fun checkAudioFormatFilter(brType: MusicBrType): Boolean {
        // Only the exact strings MP3 and FLAC filter anything; any other setting value lets every
        // type through.
        val filterSetting = settingsManager.downloadFormat
        
        return when (filterSetting) {
            "MP3" -> brType.extension == "mp3"
            "FLAC" -> brType.extension == "flac"
            else -> true
        }
    }

    /**
     * 检查是否为伴奏
     */
    private fun isAccompaniment(musicName: String): Boolean {
        // The pattern is read from settings and compiled on every call.
        val regexPattern = settingsManager.accompanimentRegex
        
        return try {
            // An invalid pattern throws here and is caught, so a bad setting turns the filter off
            // instead of failing downloads.
            val regex = Regex(regexPattern)
            // containsMatchIn matches anywhere in the title, not the whole name.
            regex.containsMatchIn(musicName)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 生成文件名
     */
    private fun generateFileName(music: Music, brType: MusicBrType): String {
        // MusicFileUtils takes its own Music type, so only the name, artists and album are copied
        // across.
        val musicInfo = com.evdanex.video.music.utils.Music(
            musicName = music.name,
            artists = music.artists,
            album = music.album
        )

        // The template and special-character settings are read on each call, so changes apply to
        // the next download.
        return MusicFileUtils.generateFileName(
            musicInfo,
            settingsManager.fileNameTemplate,
            settingsManager.isRemoveSpecialChars,
            settingsManager.specialCharsToRemove
        )
    }

    /**
     * 生成歌词文件名
     */
    private fun generateLyricFileName(music: Music): String {
        // Same conversion as generateFileName, but the name comes from a different MusicFileUtils
        // method.
        val musicUtil = com.evdanex.video.music.utils.Music(
            musicName = music.name,
            artists = music.artists,
            album = music.album
        )

        return MusicFileUtils.getFileNameWithoutPath(musicUtil, settingsManager)
    }

    /**
     * 下载文件（先写入临时文件，完成后移动到目标文件）
     */
    @Throws(IOException::class)
    private suspend fun downloadFile(
        taskId: Long,
        url: String,
        file: File
    ) {
        // When no flag is in the map, a detached false flag is used that nothing can set, so this
        // call then runs to the end of the stream.
        val isPaused = pausedFlags[taskId] ?: AtomicBoolean(false)
        val isCancelled = cancelledFlags[taskId] ?: AtomicBoolean(false)

        // No Range header is sent; every attempt requests the whole file.
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "SampleApp/1.0")
            .build()

        // A blocking call on the IO dispatcher. It does not suspend, so coroutine cancellation is
        // not seen during the connect or the reads.
        val response = client.newCall(request).execute()

        // 检查响应状态
        if (!response.isSuccessful && response.code != 206) {
            // A plain Exception rather than an IOException, so the retry loop in performDownload
            // does not retry HTTP error codes.
            throw Exception("服务器返回错误: ${response.code}")
        }

        // 获取总大小（未知时为0）
        val contentLength = response.body?.contentLength() ?: 0L
        // OkHttp reports -1 for an unknown length. Mapping it to 0 makes every percentage below 0
        // and tells listeners that the total is unknown.
        val totalBytes = if (contentLength > 0) contentLength else 0L

        // A missing body fails the task without a retry, like an HTTP error.
        val inputStream = response.body?.byteStream() ?: throw Exception("响应体为空")

        // use closes the input stream whether the loop finishes, returns early or throws.
        inputStream.use { input ->
            // 每次都重新写入临时文件
            val tempFile = File(file.absolutePath + ".tmp")
            // setLength(0) truncates anything left by an earlier attempt, so the file always
            // matches a fresh stream starting at byte 0.
            val output = RandomAccessFile(tempFile, "rw").apply {
                setLength(0)
            }

            // Each read fills at most 8192 bytes, and the flags are checked once per read.
            val buffer = ByteArray(BUFFER_SIZE)
            var downloadedBytes = 0L
            var lastProgressTime = System.currentTimeMillis()
            var lastSpeedTime = System.currentTimeMillis()
            var lastSpeedBytes = 0L
            var currentSpeed = 0L
            // Starting at -1 makes the first interval report even when the progress is 0.
            var lastProgress = -1

            var bytesRead: Int
            // read returns -1 only at the end of the stream, which ends the loop.
            while (input.read(buffer).also { bytesRead = it } != -1) {
                // 检查是否需要取消
                if (isCancelled.get()) {
                    // On cancel, the temp file is discarded and the cancelled status written, and
                    // the method returns normally rather than throwing.
                    output.close()
                    tempFile.delete()
                    downloadRepository.updateCancelled(taskId)
                    notifyCancelled(taskId)
                    return
                }

                // 检查是否需要暂停
                if (isPaused.get()) {
                    // On pause, the temp file is also deleted, so a resume downloads from the
                    // start despite the saved percentage.
                    output.close()
                    tempFile.delete() // 暂停时删除临时文件
                    // Example: 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25;
                    // with an unknown total it is 0.
                    val progress = if (totalBytes > 0) {
                        ((downloadedBytes * 100) / totalBytes).toInt()
                    } else {
                        0
                    }
                    downloadRepository.updatePaused(taskId, progress)
                    notifyPaused(taskId)
                    return
                }

                // Writes only the bytes read, since the last buffer is usually partly filled.
                output.write(buffer, 0, bytesRead)
                downloadedBytes += bytesRead

                // 每秒更新一次速度
                val currentTime = System.currentTimeMillis()
                // Speed is recomputed at most once per second of wall time.
                val timeDiff = currentTime - lastSpeedTime
                if (timeDiff >= 1000) {
                    val seconds = timeDiff / 1000.0
                    if (seconds > 0.0) {
                        // Example: 1,500,000 bytes over 1,200 ms is 1,500,000 / 1.2 = 1,250,000
                        // bytes per second. Between recomputations listeners get the last value.
                        currentSpeed = ((downloadedBytes - lastSpeedBytes) / seconds).toLong()
                    }
                    lastSpeedBytes = downloadedBytes
                    lastSpeedTime = currentTime
                }
                
                // 按间隔更新进度，进度变化时才写库并通知
                if (currentTime - lastProgressTime >= PROGRESS_UPDATE_INTERVAL) {
                    // The product is a Long, so multiplying by 100 before dividing keeps the
                    // whole-percent precision without overflowing for file-sized values.
                    val progress = if (totalBytes > 0) {
                        ((downloadedBytes * 100) / totalBytes).toInt()
                    } else {
                        0
                    }
                    // Only a changed percentage is written and sent. With an unknown total it
                    // stays 0, so after the first report nothing more goes out until the final
                    // notify.
                    if (progress != lastProgress) {
                        downloadRepository.updateProgress(taskId, progress, downloadedBytes)
                        notifyProgress(taskId, progress, currentSpeed, downloadedBytes, totalBytes)
                        lastProgress = progress
                    }
                    // The interval restarts even when nothing was sent, so checks stay about 500
                    // ms apart.
                    lastProgressTime = currentTime
                }
            }

            // Closed before the move so the handle on the temp file is released.
            output.close()

            // 移动临时文件到目标文件
            if (file.exists()) {
                // The old target is removed first because File.renameTo does not reliably replace
                // an existing file on every platform.
                file.delete()
            }
            // 重命名临时文件
            if (!tempFile.renameTo(file)) {
                // 如果重命名失败，尝试复制
                tempFile.copyTo(file, overwrite = true)
                // When rename fails, for example across file systems, the temp file is copied over
                // the target and then removed.
                tempFile.delete()
            }

            // The final event carries speed 0 and 100 percent only when the total was known. The
            // completed row itself is written by performDownload.
            notifyProgress(taskId, if (totalBytes > 0) 100 else 0, 0, downloadedBytes, totalBytes)
        }
    }

    /**
     * 写入音频元信息
     */
    private fun writeAudioTags(
        music: Music,
        file: File,
        lyrics: String?,
        albumDir: File? = null
    ) {
        // Tagging errors are only logged and never fail a download whose audio is already saved.
        try {
            // 查找现有封面
            val existingCover = if (albumDir != null) {
                // Embeds the cover.jpg from the album directory, which is why the callers fetch
                // the cover before tagging.
                val coverFile = File(albumDir, "cover.jpg")
                if (coverFile.exists()) coverFile.readBytes() else null
            } else null

            AudioTagger.tagAudioFile(
                file,
                AudioTagger.Meta(
                    title = music.name,
                    artist = music.artists,
                    album = music.album,
                    lyric = lyrics,
                    cover = existingCover,
                    durationSec = music.duration
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "写入音频元信息失败: ${e.message}")
        }
    }

    /**
     * 下载封面图片
     */
    private suspend fun downloadCoverImage(
        music: Music,
        targetDir: File?
    ) {
        // With no directory, nothing can be saved, so there is nothing to do.
        if (targetDir == null) return

        val coverFile = File(targetDir, "cover.jpg")
        val albumCoverFile = File(targetDir, "album.jpg")

        // 两个文件都已存在时跳过下载
        if (coverFile.exists() && albumCoverFile.exists()) {

            // Returning early avoids a network request when both names already exist.
            return
        }

        try {
            val coverUrl = music.coverUrl
            // An empty URL means the task has no cover; nothing is fetched.
            if (coverUrl.isEmpty()) return

            // 检查是否需要下载（文件不存在才下载）
            if (!coverFile.exists()) {
                // A fresh client with default timeouts, separate from the shared download client.
                val client = OkHttpClient.Builder()
                    .protocols(listOf(okhttp3.Protocol.HTTP_1_1))
                    .build()

                val request = Request.Builder().url(coverUrl).build()
                // Blocking call; any exception here is caught and logged below.
                val response = client.newCall(request).execute()

                // A null body writes nothing, and then no album.jpg is made unless cover.jpg
                // already exists.
                response.body?.byteStream()?.use { input ->
                    FileOutputStream(coverFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }

            // 复制一份命名为 album.jpg
            if (!albumCoverFile.exists() && coverFile.exists()) {
                // album.jpg is a copy of cover.jpg. overwrite=false is enough because absence was
                // checked just before.
                coverFile.copyTo(albumCoverFile, overwrite = false)
            }
        } catch (e: Exception) {
            // Failures are only logged, so a missing cover never fails the download.
            Log.w(TAG, "下载封面失败: ${e.message}")
        }
    }

    /**
     * 下载歌手图片
     */
    private suspend fun downloadArtistImage(
        music: Music,
        targetDir: File?
    ) {
        if (targetDir == null) {
            // A null directory means there is no place to save the image.
            Log.w(TAG, "downloadArtistImage: targetDir为null, 跳过")
            return
        }

        // artist.jpg and folder.jpg both go in the directory above the album folder.
        val artistCoverFile = File(targetDir, "artist.jpg")
        val artistFolderFile = File(targetDir, "folder.jpg")

        // 如果文件已存在，跳过下载
        if (artistCoverFile.exists() && artistFolderFile.exists()) {
            // Skips the lookup and download only when both files exist; if just one is missing,
            // both are rebuilt from a fresh download.
            return
        }

        try {
            Log.d(TAG, "downloadArtistImage: 开始下载歌手图片, artist=${music.artists}, artistId=${music.artistId}, artistPicUrl=${music.artistPicUrl}")

            // 优先使用搜索时获取的歌手图片URL
            val artistCoverUrl = when {
                // The URL is the first non-empty of artistPicUrl, then a source-specific lookup by
                // artistId.
                !music.artistPicUrl.isNullOrEmpty() -> {
                    Log.d(TAG, "downloadArtistImage: 使用搜索时获取的歌手图片URL")
                    music.artistPicUrl
                }
                music.artistId.isNotEmpty() -> {
                    // 备选：通过artistId查询API获取
                    Log.d(TAG, "downloadArtistImage: 通过artistId查询歌手图片, source=${music.source}")
                    when (music.source) {
                        com.evdanex.video.music.model.MusicSource.KUWO -> {
                            // Lookup by artistId for KUWO; its result may be null or empty, which
                            // is handled below.
                            KwSearchHandler.queryArtistById(music.artistId)
                        }
                        com.evdanex.video.music.model.MusicSource.NETEASE -> {
                            // The NETEASE lookup goes through the handler instance created with
                            // the app context.
                            neteaseHandler.getArtistCover(music.artistId)
                        }
                    }
                }
                else -> {
                    Log.w(TAG, "downloadArtistImage: 没有artistPicUrl也没有artistId")
                    null
                }
            }
            Log.d(TAG, "downloadArtistImage: 最终图片URL=$artistCoverUrl, targetDir=$targetDir")

            // No URL from either path means no file is written.
            if (artistCoverUrl.isNullOrEmpty()) {
                Log.w(TAG, "downloadArtistImage: 没有获取到歌手图片URL")
                return
            }

            // A fresh client with default settings, like the one the cover download uses.
            val client = OkHttpClient.Builder()
                .protocols(listOf(okhttp3.Protocol.HTTP_1_1))
                .build()

            val request = Request.Builder().url(artistCoverUrl).build()
            val response = client.newCall(request).execute()
            Log.d(TAG, "downloadArtistImage: 图片下载HTTP响应码=${response.code}")
            // A missing body ends the method quietly, writing nothing.
            val responseBody = response.body ?: return

            responseBody.byteStream().use { input ->
                // 先保存为cover.jpg
                val coverFile = File(targetDir, "cover.jpg")
                // Writes cover.jpg into the artist-level directory, overwriting any earlier one
                // there; this is separate from the album folder's cover.jpg.
                FileOutputStream(coverFile).use { output ->
                    input.copyTo(output)
                }
                Log.d(TAG, "downloadArtistImage: 图片已保存到 ${coverFile.absolutePath}")

                // 复制一份命名为 artist.jpg
                if (!artistCoverFile.exists()) {
                    // Copies are made only for names that are missing, so an existing artist.jpg
                    // is kept.
                    coverFile.copyTo(artistCoverFile, overwrite = false)
                }

                // 复制一份命名为 folder.jpg
                if (!artistFolderFile.exists()) {
                    // folder.jpg follows the same rule as artist.jpg and is made only when absent.
                    coverFile.copyTo(artistFolderFile, overwrite = false)
                }
            }
        } catch (e: Exception) {
            // Errors are logged with the stack trace but never fail the download.
            Log.w(TAG, "下载歌手图片失败: ${e.message}", e)
        }
    }

    /**
     * 下载歌词
     */
    private suspend fun downloadLyric(
        music: Music,
        targetDir: File,
        fileName: String
    ): String? {
        // Any exception during fetch or write returns null, so the task continues without lyrics.
        return try {
            val lyricText = when (music.source) {
                MusicSource.NETEASE -> {
                    neteaseHandler.getLyric(music.id)
                }
                MusicSource.KUWO -> {
                    // The same prefix stripping as in getDownloadUrl.
                    val musicId = music.id.replace("MUSIC_", "")
                    KwSearchHandler.getLyric(musicId)
                }
            }

            // 保存LRC文件 - 统一规范化时间戳
            if (!lyricText.isNullOrBlank()) {
                val lrcFile = File(targetDir, "$fileName.lrc")
                // Never overwrites an existing lrc; performDownload deletes the old one first on a
                // fresh download.
                if (!lrcFile.exists()) {
                    // Only the file gets normalized timestamps.
                    lrcFile.writeText(AudioTagger.normalizeLrcTimestamps(lyricText))
                }
            }

            // The raw text is returned and is what gets embedded in tags and stored on the row.
            lyricText
        } catch (e: Exception) {
            Log.w(TAG, "下载歌词失败: ${e.message}")
            null
        }
    }

    /**
     * 读取已存在的歌词
     */
    private fun readExistingLyric(
        targetDir: File?,
        fileName: String
    ): String? {
        // A null targetDir makes File treat the lyric name as a path relative to the working
        // directory.
        return try {
            val lrcFile = File(targetDir, "$fileName.lrc")
            if (lrcFile.exists()) {
                lrcFile.readText()
            } else {
                null
            }
        } catch (e: Exception) {
            // Read errors return null, and the reuse path in performDownload then downloads the
            // lyrics.
            null
        }
    }

    /**
     * 刷新并发下载数
     */
    fun refreshConcurrentCount() {
        // Only tasks that acquire after this call use the new limit; running jobs release permits
        // to the instance they captured.
        semaphore = Semaphore(settingsManager.downloadConcurrentCount)
    }

    /**
     * 释放资源
     */
    fun release() {
        // Cancelling the scope also cancels its child jobs. The singleton instance is not cleared,
        // so getInstance keeps returning this manager.
        scope.cancel()
        downloadJobs.values.forEach { it.cancel() }
        downloadJobs.clear()
        pausedFlags.clear()
        cancelledFlags.clear()
    }

    /**
     * Holds the tuning constants and the lazily created singleton.
     */
    companion object {
        private const val TAG = "MusicDownloadManager"
        private const val BUFFER_SIZE = 8192
        /**
         * Counts retries, not attempts: 3 means up to 4 tries of downloadFile.
         */
        private const val MAX_DOWNLOAD_RETRIES = 3
        /**
         * Minimum time between progress checks in the read loop, in milliseconds.
         */
        private const val PROGRESS_UPDATE_INTERVAL = 500L // 毫秒
        /**
         * Preferences key whose true value stops migrateCanonicalIds from launching.
         */
        private const val KEY_CANONICAL_ID_MIGRATED_V1 = "canonical_id_norm_v1"

        /**
         * Volatile so a thread that passes the unsynchronized null check sees a fully built
         * instance.
         */
        @Volatile
        private var instance: MusicDownloadManager? = null

        fun getInstance(context: Context): MusicDownloadManager {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // from both constructing a manager.
            return instance ?: synchronized(this) {
                instance ?: MusicDownloadManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
