/*
 * Runs music downloads as a foreground service and mirrors every tracked task in one ongoing
 * progress notification. Intents reaching onStartCommand become calls on the shared
 * MusicDownloadManager, which reports back through the listener registered in onCreate and removed
 * in onDestroy. That listener keeps activeDownloads current: progress reports fill entries in, and
 * completion, failure, pause or cancel drop them. After each change the notification is rebuilt
 * from activeDownloads under activeDownloadsLock, and foreground status is dropped once no entries
 * remain. Bound clients get the service instance through the binder.
 */
package com.evdanex.video.music.download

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
import com.evdanex.video.ui.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MusicDownloadService : Service() {

    companion object {
        const val CHANNEL_ID = "music_download_channel"
        const val CHANNEL_NAME = "音乐下载"
        /**
         * Id of the ongoing progress notification. Completion notices are posted at
         * NOTIFICATION_ID + taskId, so task 5 posts as 3006.
         */
        const val NOTIFICATION_ID = 3001

        /**
         * Actions read by onStartCommand. The per-task ones carry EXTRA_TASK_ID, while the two
         * *_ALL actions need no extra.
         */
        const val ACTION_START_DOWNLOAD = "action_start_music_download"
        const val ACTION_PAUSE_DOWNLOAD = "action_pause_music_download"
        const val ACTION_RESUME_DOWNLOAD = "action_resume_music_download"
        const val ACTION_CANCEL_DOWNLOAD = "action_cancel_music_download"
        const val ACTION_START_ALL = "action_start_all_music"
        const val ACTION_PAUSE_ALL = "action_pause_all_music"
        const val EXTRA_TASK_ID = "extra_task_id"

        /**
         * Starts the task through the service, which tracks it in its progress notification.
         */
        fun startDownload(context: Context, taskId: Long) {
            // onStartCommand ignores ids of zero or below, so a task id must be positive to be
            // started this way.
            context.startService(Intent(context, MusicDownloadService::class.java)
                .setAction(ACTION_START_DOWNLOAD).putExtra(EXTRA_TASK_ID, taskId))
        }
    }

    private val binder = MusicDownloadBinder()
    private lateinit var downloadManager: MusicDownloadManager
    /**
     * Coroutines run on the main thread. SupervisorJob keeps one failing lookup from cancelling
     * the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Maps task id to the latest progress snapshot used to build the notification. It is read and
     * written only under activeDownloadsLock, apart from the isEmpty checks.
     */
    private val activeDownloads = mutableMapOf<Long, DownloadInfo>()
    private val activeDownloadsLock = Any()
    /**
     * Ids whose name lookup is still outstanding. Guarded by activeDownloadsLock; a task that ends
     * is dropped here so a late lookup does not track it again.
     */
    private val pendingLookups = mutableSetOf<Long>()

    inner class MusicDownloadBinder : Binder() {
        fun getService(): MusicDownloadService = this@MusicDownloadService
    }

    /**
     * The var fields are overwritten in place by onProgress, so the map entry keeps its identity
     * for the task's lifetime.
     */
    data class DownloadInfo(
        val taskId: Long,
        val musicName: String,
        var progress: Int = 0,
        var speed: Long = 0L,
        var downloadedBytes: Long = 0L,
        var totalBytes: Long = 0L
    )

    private val downloadListener = object : DownloadProgressListener {
        /**
         * A known task is updated in place. An unknown task is registered in pendingLookups, and
         * its entry is created asynchronously once its name is fetched.
         */
        override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {
            synchronized(activeDownloadsLock) {
                val info = activeDownloads[taskId]
                if (info != null) {
                    info.progress = progress
                    info.speed = speed
                    info.downloadedBytes = downloadedBytes
                    info.totalBytes = totalBytes
                } else {
                    // Unknown task: look up its name and start tracking it
                    pendingLookups.add(taskId)
                    // The coroutine runs after this lock is released. The entry it creates holds
                    // the progress values captured from this callback, not any newer ones.
                    scope.launch {
                        val task = downloadManager.getTaskById(taskId)
                        if (task != null) {
                            synchronized(activeDownloadsLock) {
                                // Several reports for an unknown task each launch a lookup, but
                                // the set holds the id once. Only the first finished lookup
                                // removes it and inserts the entry, and later ones return without
                                // writing.
                                if (!pendingLookups.remove(taskId)) return@synchronized
                                activeDownloads[taskId] = DownloadInfo(
                                    taskId = taskId,
                                    musicName = task.musicName,
                                    progress = progress,
                                    speed = speed,
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes
                                )
                            }
                        }
                    }
                }
            }
            // This runs outside the lock. For a task still being looked up, the notification shows
            // it only on a later refresh.
            updateNotification()
        }

        /**
         * A finished task leaves the map, gets its own completion notice, and then the shared
         * notification is rebuilt or removed.
         */
        override fun onCompleted(taskId: Long, localPath: String) {
            synchronized(activeDownloadsLock) {
                activeDownloads.remove(taskId)
                pendingLookups.remove(taskId)
            }
            showCompletedNotification(taskId, localPath)
            updateNotification()
            if (activeDownloads.isEmpty()) {
                stopForeground(true)
            }
        }

        /**
         * Failure, pause and cancel are all handled like completion without the completion notice.
         * The error text is not used.
         */
        override fun onFailed(taskId: Long, error: String) {
            synchronized(activeDownloadsLock) {
                activeDownloads.remove(taskId)
                pendingLookups.remove(taskId)
            }
            updateNotification()
            if (activeDownloads.isEmpty()) {
                stopForeground(true)
            }
        }

        override fun onPaused(taskId: Long) {
            synchronized(activeDownloadsLock) {
                activeDownloads.remove(taskId)
                pendingLookups.remove(taskId)
            }
            updateNotification()
            if (activeDownloads.isEmpty()) {
                stopForeground(true)
            }
        }

        override fun onCancelled(taskId: Long) {
            synchronized(activeDownloadsLock) {
                activeDownloads.remove(taskId)
                pendingLookups.remove(taskId)
            }
            updateNotification()
            if (activeDownloads.isEmpty()) {
                stopForeground(true)
            }
        }
    }

    /**
     * The listener is registered and the channel created here, before any command runs. This lets
     * startForeground in onStartCommand rely on both.
     */
    override fun onCreate() {
        super.onCreate()
        downloadManager = MusicDownloadManager.getInstance(this)
        downloadManager.addListener(downloadListener)
        createNotificationChannel()
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Per-task actions use 0L as the missing-extra default, and the taskId > 0 checks skip such
     * intents.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        when (action) {
            ACTION_START_DOWNLOAD -> {
                val taskId = intent.getLongExtra(EXTRA_TASK_ID, 0L)
                if (taskId > 0) {
                    startDownload(taskId)
                }
            }
            ACTION_PAUSE_DOWNLOAD -> {
                val taskId = intent.getLongExtra(EXTRA_TASK_ID, 0L)
                if (taskId > 0) {
                    downloadManager.pauseDownload(taskId)
                }
            }
            ACTION_RESUME_DOWNLOAD -> {
                val taskId = intent.getLongExtra(EXTRA_TASK_ID, 0L)
                if (taskId > 0) {
                    downloadManager.resumeDownload(taskId)
                }
            }
            ACTION_CANCEL_DOWNLOAD -> {
                val taskId = intent.getLongExtra(EXTRA_TASK_ID, 0L)
                if (taskId > 0) {
                    downloadManager.cancelDownload(taskId)
                }
            }
            ACTION_START_ALL -> downloadManager.startAll()
            ACTION_PAUSE_ALL -> downloadManager.pauseAll()
        }

        // Every command, including a null intent, ends by posting the current progress
        // notification as the foreground notification. START_NOT_STICKY means the system does not
        // restart the service after killing it.
        startForeground(NOTIFICATION_ID, createProgressNotification())
        return START_NOT_STICKY
    }

    /**
     * The entry is added before the manager starts the task. Early progress reports then find it
     * and skip the lookup path. An id the manager does not know starts nothing.
     */
    private fun startDownload(taskId: Long) {
        scope.launch {
            val task = downloadManager.getTaskById(taskId)
            if (task != null) {
                synchronized(activeDownloadsLock) {
                    activeDownloads[taskId] = DownloadInfo(
                        taskId = taskId,
                        musicName = task.musicName
                    )
                }
                downloadManager.startDownload(taskId)
            }
        }
    }

    /**
     * Channels exist only from Android O on. Low importance and no badge keep the ongoing notice
     * quiet.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "音乐下载通知"
                setShowBadge(false)
            }
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Tapping opens MainActivity and reuses an existing instance instead of stacking a new one.
     * Request codes 0 and 1 keep the content and pause-all PendingIntents distinct.
     */
    private fun createProgressNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val pauseAllIntent = Intent(this, MusicDownloadService::class.java).apply {
            action = ACTION_PAUSE_ALL
        }
        val pausePendingIntent = PendingIntent.getService(
            this, 1, pauseAllIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("音乐下载服务运行中")
            .setSmallIcon(R.drawable.ic_download)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .addAction(R.drawable.ic_pause, "全部暂停", pausePendingIntent)

        synchronized(activeDownloadsLock) {
            if (activeDownloads.isNotEmpty()) {
                // Average of per-task percentages, truncated: tasks at 40 and 75 give 57.5, which
                // shows as 57.
                val totalProgress = if (activeDownloads.isNotEmpty()) {
                    activeDownloads.values.map { it.progress }.average().toInt()
                } else 0
                val activeCount = activeDownloads.size

                // With a single task the text names it with its percent and speed. Otherwise it
                // shows the count and the average.
                val contentText = if (activeCount == 1) {
                    val info = activeDownloads.values.first()
                    "正在下载: ${info.musicName} (${info.progress}%) ${formatSpeed(info.speed)}"
                } else {
                    "正在下载 $activeCount 首音乐 (平均进度: $totalProgress%)"
                }

                builder.setContentText(contentText)
                // Determinate bar out of 100 using the same average. An empty map leaves the
                // default text and no bar.
                builder.setProgress(100, totalProgress, false)
            }
        }

        return builder.build()
    }

    /**
     * With nothing tracked, foreground status ends and the notification is removed. Otherwise
     * notify replaces the one posted under NOTIFICATION_ID.
     */
    private fun updateNotification() {
        if (activeDownloads.isEmpty()) {
            stopForeground(true)
            return
        }

        val notification = createProgressNotification()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun showCompletedNotification(taskId: Long, localPath: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using taskId as both the request code and the notification offset gives each finished
        // task its own notice. Ids beyond Int range are truncated by toInt.
        val pendingIntent = PendingIntent.getActivity(
            this, taskId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("下载完成")
            .setContentText("音乐已下载到: $localPath")
            .setSmallIcon(R.drawable.ic_download)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID + taskId.toInt(), builder.build())
    }

    /**
     * Thresholds are 1 KiB and 1 MiB. For example, 512 gives "512 B/s", 1536 gives "1.50 KB/s" and
     * 3145728 gives "3.00 MB/s". String.format uses the default locale's decimal separator.
     */
    private fun formatSpeed(speed: Long): String {
        return when {
            speed >= 1024 * 1024 -> String.format("%.2f MB/s", speed / (1024.0 * 1024.0))
            speed >= 1024 -> String.format("%.2f KB/s", speed / 1024.0)
            else -> "$speed B/s"
        }
    }

    /**
     * Unregistering stops further callbacks into a destroyed service. Cancelling the scope
     * abandons pending name lookups and starts.
     */
    override fun onDestroy() {
        super.onDestroy()
        downloadManager.removeListener(downloadListener)
        scope.cancel()
    }
}
