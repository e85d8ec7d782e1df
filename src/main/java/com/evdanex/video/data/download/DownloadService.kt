/*
 * Runs download tasks as a started and bound Android service, turning action intents into calls on
 * a shared M3U8DownloadManager while task state lives in DownloadRepository and notifications go
 * through DownloadNotificationManager. onCreate builds these three from the app database and
 * registers a callback. After each completion, error or cancellation, the callback checks for
 * remaining active tasks and stops the service when there are none. onStartCommand dispatches by
 * action. Start, resume and retry first promote the service to the foreground, then do their
 * repository and manager work in coroutines on an IO scope. Each operation catches and drops its
 * own exceptions.
 */
package com.evdanex.video.data.download

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.repository.DownloadRepository
import com.evdanex.video.utils.M3U8DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 下载前台服务
 *
 * 负责管理所有下载任务的执行，支持后台下载。
 */
class DownloadService : Service() {

    /**
     * Assigned once in onCreate, so every later use goes through safe calls.
     */
    private var downloadManager: M3U8DownloadManager? = null
    private var downloadRepository: DownloadRepository? = null
    private var notificationManager: DownloadNotificationManager? = null
    /**
     * SupervisorJob keeps one failed operation from cancelling the others. Cancelling it in
     * onDestroy also ends any watcher started by checkAndStopService.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val binder = LocalBinder()

    /**
     * A client that binds in the same process gets this instance directly and can call
     * isDownloading or getDownloadManager.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DownloadService = this@DownloadService
    }

    override fun onCreate() {
        super.onCreate()
        val database = AppDatabase.getDatabase(this)
        downloadRepository = DownloadRepository(database.downloadTaskDao())
        notificationManager = DownloadNotificationManager(this)
        // Both dependencies are assigned on the lines above, so the !! here does not throw. They
        // must be created before getInstance runs.
        downloadManager = M3U8DownloadManager.getInstance(this, downloadRepository!!, notificationManager!!)

        // Only terminal events matter here. Progress updates are ignored because they never change
        // whether the service should keep running.
        downloadManager?.setCallback(object : M3U8DownloadManager.DownloadCallback {
            override fun onCompleted(taskId: Long, file: java.io.File) {
                checkAndStopService()
            }
            override fun onError(taskId: Long, error: String) {
                checkAndStopService()
            }
            override fun onCancelled(taskId: Long) {
                checkAndStopService()
            }
            override fun onProgress(taskId: Long, progress: Int, downloadedSegments: Int, totalSegments: Int) {}
        })
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A null intent or a missing extra yields 0. Start skips it because of the taskId > 0
        // check, but the other actions pass 0 on unchanged.
        val taskId = intent?.getLongExtra(EXTRA_TASK_ID, 0L) ?: 0L

        when (action) {
            ACTION_START_DOWNLOAD -> {
                if (taskId > 0) {
                    // Start, resume and retry all reuse NOTIFICATION_ID, so repeating them updates
                    // one ongoing notification instead of adding new ones.
                    startForeground(NOTIFICATION_ID, createServiceNotification())
                    startDownload(taskId)
                }
            }
            ACTION_PAUSE_DOWNLOAD -> pauseDownload(taskId)
            ACTION_RESUME_DOWNLOAD -> {
                startForeground(NOTIFICATION_ID, createServiceNotification())
                resumeDownload(taskId)
            }
            ACTION_CANCEL_DOWNLOAD -> cancelDownload(taskId)
            ACTION_CANCEL_ALL -> cancelAllDownloads()
            ACTION_RETRY_DOWNLOAD -> {
                startForeground(NOTIFICATION_ID, createServiceNotification())
                retryDownload(taskId)
            }
        }

        // Once the system kills the service, it is not recreated, and queued work is not restarted
        // by this service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        downloadManager?.cancelAll()
    }

    private fun startDownload(taskId: Long) {
        serviceScope.launch {
            try {
                // An unknown id ends the coroutine without touching any status.
                val task = downloadRepository?.getTaskById(taskId) ?: return@launch
                // The status is set to QUEUED before the job reaches the manager, which then takes
                // over status updates.
                downloadRepository?.updateStatus(taskId, DownloadStatus.QUEUED)

                // The output path comes from vodId, episodeName and playSourceId. If the manager
                // is null, nothing is queued.
                val outputFile = downloadManager?.generateOutputFile(
                    task.vodId,
                    task.episodeName,
                    task.playSourceId
                ) ?: return@launch

                val job = M3U8DownloadManager.DownloadJob(
                    taskId = taskId,
                    m3u8Url = task.episodeUrl,
                    outputFile = outputFile,
                    vodName = task.vodName,
                    episodeName = task.episodeName,
                    playSourceId = task.playSourceId,
                    vodPic = task.vodPic
                )

                downloadManager?.addDownload(job)
            } catch (e: Exception) {
                // 出错时忽略
            }
        }
    }

    private fun pauseDownload(taskId: Long) {
        serviceScope.launch {
            try {
                // The current progress is saved as paused before the manager job is stopped.
                // Pausing is a manager cancel plus a paused record.
                val task = downloadRepository?.getTaskById(taskId)
                if (task != null) {
                    downloadRepository?.updatePaused(taskId, task.progress)
                }

                downloadManager?.cancelDownload(taskId)

                task?.let {
                    // The title is "vodName - episodeName", for example "Show - Ep 3". It shows
                    // the progress saved just above.
                    notificationManager?.showPausedNotification(
                        taskId,
                        "${it.vodName} - ${it.episodeName}",
                        it.progress
                    )
                }
            } catch (e: Exception) {
                // 出错时忽略
            }
        }
    }

    private fun resumeDownload(taskId: Long) {
        // Resume reuses the start path, so the paused record is set back to QUEUED and a new job
        // is added.
        startDownload(taskId)
    }

    private fun retryDownload(taskId: Long) {
        serviceScope.launch {
            try {
                // The retry count is reset and the status set to PENDING first. startDownload then
                // launches its own coroutine and moves the status to QUEUED.
                downloadRepository?.resetRetryCount(taskId)
                downloadRepository?.updateStatus(taskId, DownloadStatus.PENDING)
                startDownload(taskId)
            } catch (e: Exception) {
                // 出错时忽略
            }
        }
    }

    private fun cancelDownload(taskId: Long) {
        serviceScope.launch {
            try {
                // The manager stops first, then the record is marked cancelled, then the task's
                // notification is removed.
                downloadManager?.cancelDownload(taskId)
                downloadRepository?.updateCancelled(taskId)
                notificationManager?.cancelNotification(taskId)
            } catch (e: Exception) {
                // 出错时忽略
            }
        }
    }

    private fun cancelAllDownloads() {
        // This runs synchronously, before the coroutine that updates the records.
        downloadManager?.cancelAll()
        serviceScope.launch {
            try {
                // first() takes a single snapshot of the active tasks instead of watching for
                // changes.
                val activeTasks = downloadRepository?.getActiveTasks()?.first()
                activeTasks?.forEach { task ->
                    downloadRepository?.updateCancelled(task.id)
                    notificationManager?.cancelNotification(task.id)
                }
            } catch (e: Exception) {
                // 出错时忽略
            }
            // This is outside the try, so the service stops even if updating the records threw.
            stopSelf()
        }
    }

    private fun createServiceNotification(): Notification {
        return NotificationCompat.Builder(this, "download_channel")
            .setContentTitle("下载服务运行中")
            .setContentText("正在管理下载任务")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
    }

    // 没有活动任务时停止服务
    private fun checkAndStopService() {
        serviceScope.launch {
            try {
                val activeTasks = downloadRepository?.getActiveTasks()
                // collect keeps watching the flow. The service stops on the first empty list,
                // whether that comes now or later, and each call adds another watcher.
                activeTasks?.collect { tasks ->
                    if (tasks.isEmpty()) {
                        stopForeground(true)
                        stopSelf()
                    }
                }
            } catch (e: Exception) {
                // 出错时忽略
            }
        }
    }

    fun isDownloading(taskId: Long): Boolean {
        // Returns false both when the manager is missing and when the task is not running.
        return downloadManager?.isDownloading(taskId) == true
    }

    fun getDownloadManager(): M3U8DownloadManager? = downloadManager

    companion object {
        const val EXTRA_TASK_ID = "extra_task_id"
        const val EXTRA_VOD_NAME = "extra_vod_name"
        const val EXTRA_EPISODE_NAME = "extra_episode_name"
        const val EXTRA_VOD_PIC = "extra_vod_pic"
        const val EXTRA_M3U8_URL = "extra_m3u8_url"
        const val EXTRA_VOD_ID = "extra_vod_id"
        const val EXTRA_PLAY_SOURCE_ID = "extra_play_source_id"

        const val ACTION_START_DOWNLOAD = "action_start_download"
        const val ACTION_PAUSE_DOWNLOAD = "action_pause_download"
        const val ACTION_RESUME_DOWNLOAD = "action_resume_download"
        const val ACTION_CANCEL_DOWNLOAD = "action_cancel_download"
        const val ACTION_CANCEL_ALL = "action_cancel_all"
        const val ACTION_RETRY_DOWNLOAD = "action_retry_download"

        private const val NOTIFICATION_ID = 1001

        /**
         * Only the task id travels in the intent. The service loads everything else from the
         * repository.
         */
        fun startDownload(context: Context, taskId: Long) {
            val intent = Intent(context, DownloadService::class.java).apply {
                action = ACTION_START_DOWNLOAD
                putExtra(EXTRA_TASK_ID, taskId)
            }
            context.startService(intent)
        }
    }
}
