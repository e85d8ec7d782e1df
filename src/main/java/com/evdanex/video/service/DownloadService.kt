/*
 * Runs M3U8 video downloads as an Android foreground service. It is driven by start, cancel-one
 * and cancel-all intents, and bound clients get the instance through a binder. A start intent
 * caches any optional VOD details in memory, marks the task row queued, shows a foreground
 * notification, records the task in an in-memory progress map and hands a job to the shared M3U8
 * download manager. The manager's callback updates that map and rebuilds one combined
 * notification. On completion, a background coroutine creates or updates the downloaded-VOD row
 * from the cached details and then drops the cache entry. onCreate must run first, because it sets
 * up the database and download manager that the intent handlers and callbacks use.
 */
package com.evdanex.video.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadedVodEntity
import com.evdanex.video.data.download.DownloadNotificationManager
import com.evdanex.video.data.model.download.DownloadState
import com.evdanex.video.data.repository.DownloadRepository
import com.evdanex.video.ui.MainActivity
import com.evdanex.video.utils.M3U8DownloadManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 下载服务
 * 在后台持续下载任务
 */
class DownloadService : Service() {

    companion object {
        /**
         * The channel ID is used both to register the channel and to build every notification.
         */
        const val CHANNEL_ID = "download_channel"
        const val CHANNEL_NAME = "视频下载"
        /**
         * startForeground and notify share this ID, so each progress update replaces the same
         * notification instead of adding another.
         */
        const val NOTIFICATION_ID = 1001

        /**
         * onStartCommand matches these action strings. ACTION_CANCEL_ALL is also sent by the
         * notification's cancel-all button.
         */
        const val ACTION_START_DOWNLOAD = "action_start_download"
        const val ACTION_CANCEL_DOWNLOAD = "action_cancel_download"
        const val ACTION_CANCEL_ALL = "action_cancel_all"

        /**
         * The task ID is read as a Long and the VOD ID as an Int, each defaulting to 0 when the
         * extra is absent.
         */
        const val EXTRA_TASK_ID = "extra_task_id"
        const val EXTRA_M3U8_URL = "extra_m3u8_url"
        const val EXTRA_VOD_NAME = "extra_vod_name"
        const val EXTRA_EPISODE_NAME = "extra_episode_name"
        const val EXTRA_VOD_ID = "extra_vod_id"
        const val EXTRA_PLAY_SOURCE_ID = "extra_play_source_id"
        const val EXTRA_VOD_PIC = "extra_vod_pic"
        const val EXTRA_VOD_CLASS = "extra_vod_class"
        const val EXTRA_VOD_AREA = "extra_vod_area"
        const val EXTRA_VOD_YEAR = "extra_vod_year"
        const val EXTRA_VOD_DIRECTOR = "extra_vod_director"
        const val EXTRA_VOD_ACTOR = "extra_vod_actor"
        const val EXTRA_VOD_CONTENT = "extra_vod_content"
    }

    /**
     * Bound clients receive this binder and call getService on it to reach this service instance.
     */
    private val binder = DownloadBinder()
    /**
     * Both lateinit fields are assigned only in onCreate, and reading either before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var downloadManager: M3U8DownloadManager
    private lateinit var database: AppDatabase

    // 活跃的下载任务
    private val activeDownloads = mutableMapOf<Long, DownloadInfo>()

    // 待保存的 vod 详情（在下载开始时缓存）
    private val pendingVodDetails = mutableMapOf<Int, DownloadedVodEntity>()

    inner class DownloadBinder : Binder() {
        fun getService(): DownloadService = this@DownloadService
    }

    /**
     * progress is the only mutable field; the onProgress callback writes it and updateNotification
     * reads it to build the notification text.
     */
    data class DownloadInfo(
        val taskId: Long,
        val vodName: String,
        val episodeName: String,
        var progress: Int = 0
    )

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        /**
         * The repository and notification helper are passed to getInstance, which returns a shared
         * manager; this service then installs its own callback on it.
         */
        database = AppDatabase.getDatabase(this)
        val downloadRepository = DownloadRepository(database.downloadTaskDao())
        val notificationManager = DownloadNotificationManager(this)
        downloadManager = M3U8DownloadManager.getInstance(this, downloadRepository, notificationManager)

        downloadManager.setCallback(object : M3U8DownloadManager.DownloadCallback {
            override fun onProgress(taskId: Long, progress: Int, downloadedSegments: Int, totalSegments: Int) {
                // A progress report for a task ID not in the map is ignored by the safe call, but
                // the notification is still rebuilt.
                activeDownloads[taskId]?.progress = progress
                updateNotification()
            }

            override fun onCompleted(taskId: Long, file: File) {
                // The entry is removed before the row is saved, so the notification reflects
                // completion at once while the database work runs later on the IO dispatcher.
                activeDownloads.remove(taskId)
                updateNotification()
                if (activeDownloads.isEmpty()) {
                    stopForeground(true)
                }
                // 检查是否需要创建 downloaded_vods 记录
                saveDownloadedVodInfo(taskId)
            }

            // Errors and cancellations only drop the task from the map; neither creates a
            // downloaded-VOD record.
            override fun onError(taskId: Long, error: String) {
                activeDownloads.remove(taskId)
                updateNotification()
            }

            override fun onCancelled(taskId: Long) {
                activeDownloads.remove(taskId)
                updateNotification()
            }
        })
    }

    /**
     * 保存已下载视频的详细信息到数据库
     */
    private fun saveDownloadedVodInfo(taskId: Long) {
        // Runs on the IO dispatcher so the DAO calls stay off the main thread; any exception is
        // printed and otherwise ignored.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // If the task row no longer exists, nothing is written and the cached details for
                // that VOD are kept.
                val task = database.downloadTaskDao().getById(taskId) ?: return@launch

                // 检查是否已存在 downloaded_vods 记录
                var downloadedVod = database.downloadedVodDao().getByVodId(task.vodId)

                // The first completed episode of a VOD creates its row with episodeCount 1. Later
                // completions recount the episodes from the task table instead of incrementing.
                if (downloadedVod == null) {
                    // 从缓存中获取详情
                    val details = pendingVodDetails[task.vodId]

                    // 创建新记录
                    downloadedVod = DownloadedVodEntity(
                        vodId = task.vodId,
                        vodName = task.vodName,
                        vodPic = task.vodPic,
                        episodeCount = 1,
                        vodClass = details?.vodClass,
                        vodArea = details?.vodArea,
                        vodYear = details?.vodYear,
                        vodDirector = details?.vodDirector,
                        vodActor = details?.vodActor,
                        vodContent = details?.vodContent
                    )
                    database.downloadedVodDao().insert(downloadedVod)
                } else {
                    // 更新已下载集数
                    val episodeCount = database.downloadTaskDao().getDownloadedEpisodeCount(task.vodId)
                    // The count comes from the download-task table, so it covers every episode of
                    // this VOD that the DAO counts.
                    database.downloadedVodDao().updateEpisodeCount(task.vodId, episodeCount)
                }

                // 清理缓存
                pendingVodDetails.remove(task.vodId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Every branch ends with START_NOT_STICKY, so the system does not recreate the service after
     * killing it. An intent with an unknown or null action does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_DOWNLOAD -> {
                val taskId = intent.getLongExtra(EXTRA_TASK_ID, 0)
                // Without an M3U8 URL the intent is dropped before any caching or database work.
                val m3u8Url = intent.getStringExtra(EXTRA_M3U8_URL) ?: return START_NOT_STICKY
                val vodName = intent.getStringExtra(EXTRA_VOD_NAME) ?: ""
                val episodeName = intent.getStringExtra(EXTRA_EPISODE_NAME) ?: ""
                // A missing VOD ID becomes 0, which turns off detail caching below but still
                // starts the download.
                val vodId = intent.getIntExtra(EXTRA_VOD_ID, 0)
                val playSourceId = intent.getStringExtra(EXTRA_PLAY_SOURCE_ID) ?: ""

                // 从 Intent 中提取 vod 详情并缓存
                val cachedDetails = intent.getStringExtra(EXTRA_VOD_CLASS)
                val cachedArea = intent.getStringExtra(EXTRA_VOD_AREA)
                val cachedYear = intent.getStringExtra(EXTRA_VOD_YEAR)
                val cachedDirector = intent.getStringExtra(EXTRA_VOD_DIRECTOR)
                val cachedActor = intent.getStringExtra(EXTRA_VOD_ACTOR)
                val cachedContent = intent.getStringExtra(EXTRA_VOD_CONTENT)

                // 如果有任意详情信息，创建或更新缓存
                if (vodId != 0 && (cachedDetails != null || cachedArea != null || cachedYear != null ||
                        cachedDirector != null || cachedActor != null || cachedContent != null)) {
                    // Merges with earlier cached details, field by field, with non-null values
                    // from this intent winning. For example, one intent carrying class "A" and a
                    // later one carrying only year "2020" leave both in the cache. vodPic comes
                    // from this intent alone.
                    val existing = pendingVodDetails[vodId]
                    val vodPic = intent.getStringExtra(EXTRA_VOD_PIC)

                    pendingVodDetails[vodId] = DownloadedVodEntity(
                        vodId = vodId,
                        vodName = vodName,
                        vodPic = vodPic,
                        vodClass = cachedDetails ?: existing?.vodClass,
                        vodArea = cachedArea ?: existing?.vodArea,
                        vodYear = cachedYear ?: existing?.vodYear,
                        vodDirector = cachedDirector ?: existing?.vodDirector,
                        vodActor = cachedActor ?: existing?.vodActor,
                        vodContent = cachedContent ?: existing?.vodContent
                    )
                }

                // Starts even when no details were cached; saveDownloadedVodInfo then writes null
                // detail fields.
                startDownload(taskId, m3u8Url, vodName, episodeName, vodId, playSourceId)
            }
            ACTION_CANCEL_DOWNLOAD -> {
                // This coroutine is only launched here. cancelDownload runs right after without
                // waiting for it, so the status write and the cancellation can happen in either
                // order.
                val taskId = intent.getLongExtra(EXTRA_TASK_ID, 0)
                // 先更新数据库状态
                GlobalScope.launch(Dispatchers.IO) {
                    val task = database.downloadTaskDao().getById(taskId)
                    // Tasks in a waiting state keep their status. Any other found task is set to
                    // PAUSED with its stored progress unchanged.
                    if (task != null && !DownloadState.isWaitingState(task.status)) {
                        // A cancelled task is set to paused and keeps its current progress.
                        database.downloadTaskDao().updateProgress(taskId, DownloadStatus.PAUSED, task.progress)
                    }
                }
                downloadManager.cancelDownload(taskId)
            }
            ACTION_CANCEL_ALL -> {
                // Cancels every job in the manager, removes the notification and stops the
                // service.
                downloadManager.cancelAll()
                stopForeground(true)
                stopSelf()
            }
        }

        return START_NOT_STICKY
    }

    /**
     * 开始下载
     */
    private fun startDownload(
        taskId: Long,
        m3u8Url: String,
        vodName: String,
        episodeName: String,
        vodId: Int,
        playSourceId: String
    ) {
        // 更新数据库状态
        GlobalScope.launch(Dispatchers.IO) {
            // A paused or cancelled task keeps its status here. Only the status write is skipped;
            // the job below is still added.
            val task = database.downloadTaskDao().getById(taskId)
            if (task?.status == DownloadStatus.PAUSED || task?.status == DownloadStatus.CANCELLED) {
                // 状态为5或8时不执行
                return@launch
            }
            database.downloadTaskDao().updateStatus(taskId, DownloadStatus.QUEUED)  // 2=下载中
        }

        // 显示前台通知
        startForeground(NOTIFICATION_ID, createNotification("正在下载: $vodName - $episodeName", 0))

        // 记录活跃下载
        activeDownloads[taskId] = DownloadInfo(taskId, vodName, episodeName, 0)

        // 生成输出文件
        val outputFile = downloadManager.generateOutputFile(vodId, episodeName, playSourceId)

        // 添加到下载管理器
        val job = M3U8DownloadManager.DownloadJob(
            taskId = taskId,
            m3u8Url = m3u8Url,
            outputFile = outputFile,
            vodName = vodName,
            episodeName = episodeName,
            playSourceId = playSourceId
        )
        // Passes the job to the manager. From here on, progress and results reach this service
        // only through the callback set in onCreate.
        downloadManager.addDownload(job)
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions the channel ID passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "视频下载通知"
                setShowBadge(false)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * 创建通知
     */
    private fun createNotification(content: String, progress: Int): Notification {
        // Tapping the notification brings an existing MainActivity to the top instead of stacking
        // a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 取消全部按钮
        val cancelIntent = Intent(this, DownloadService::class.java).apply {
            action = ACTION_CANCEL_ALL
        }
        // Both pending intents use request code 0, but one targets an activity and the other a
        // service, so they do not replace each other.
        val cancelPendingIntent = PendingIntent.getService(
            this, 0, cancelIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_download)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .addAction(
                R.drawable.ic_close,
                "取消全部",
                cancelPendingIntent
            )
        // A progress of 0 shows no bar, so a fresh download starts with plain text only.
        if (progress > 0) {
            builder.setProgress(100, progress, false)
        }
        return builder.build()
    }

    /**
     * 更新通知
     */
    private fun updateNotification() {
        // An empty map removes the foreground notification and skips rebuilding it.
        if (activeDownloads.isEmpty()) {
            stopForeground(true)
            return
        }

        // Integer progress values are averaged and the result truncated. For example, 10, 20 and
        // 25 average 18.33, which is shown as 18.
        val avgProgress = activeDownloads.values.map { it.progress }.average().toInt()
        // With a single task, the text shows that task's own progress; the bar uses the average,
        // which equals the same value.
        val content = if (activeDownloads.size == 1) {
            val info = activeDownloads.values.first()
            "正在下载: ${info.vodName} - ${info.episodeName} (${info.progress}%)"
        } else {
            "正在下载 ${activeDownloads.size} 个视频 (平均进度: $avgProgress%)"
        }

        val notification = createNotification(content, avgProgress)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting with NOTIFICATION_ID overwrites the foreground notification in place.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the service cancels all downloads in the shared manager, not only the ones
        // this instance started.
        downloadManager.cancelAll()
    }
}
