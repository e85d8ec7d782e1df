/*
 * Runs one m3u8 download as WorkManager background work, identified by the task id in its input
 * data. doWork marks the task as downloading and moves into the foreground with a progress
 * notification. It then builds a DownloadJob from the stored task and hands it to the shared
 * M3U8DownloadManager with a callback. It polls until that callback reports an outcome, then turns
 * it into a WorkManager Result. The companion enqueues one unique work item per task id using the
 * same input keys that doWork reads, and it also cancels work and looks up its WorkInfo.
 */
package com.evdanex.video.data.download

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.repository.DownloadRepository
import com.evdanex.video.utils.M3U8DownloadManager
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 下载 Worker
 *
 * 使用 WorkManager 处理 m3u8 下载任务
 */
class DownloadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Each worker instance builds its own repository and notification manager on the database; the
     * same pair is passed to M3U8DownloadManager.getInstance.
     */
    private val database = AppDatabase.getDatabase(applicationContext)
    private val downloadRepository = DownloadRepository(database.downloadTaskDao())
    private val notificationManager = DownloadNotificationManager(applicationContext)

    override suspend fun doWork(): Result {
        // If the key is absent, -1 comes back, and the check below fails the work before any
        // database write happens.
        val taskId = inputData.getLong(KEY_TASK_ID, -1)
        val vodName = inputData.getString(KEY_VOD_NAME) ?: "未知影片"
        val episodeName = inputData.getString(KEY_EPISODE_NAME) ?: "未知集数"

        if (taskId == -1L) {
            return Result.failure()
        }

        try {
            // 更新任务状态
            downloadRepository.updateStatus(taskId, DownloadStatus.DOWNLOADING)

            // 设置前台服务
            val initialNotification = notificationManager.createProgressNotification(
                taskId, "$vodName - $episodeName", 0, true
            ).build()

            // The notification id is taskId converted to Int. onProgress reuses that id, so later
            // updates replace this notification rather than adding new ones.
            setForeground(
                ForegroundInfo(
                    taskId.toInt(),
                    initialNotification
                )
            )

            // 获取任务详情
            val task = downloadRepository.getTaskById(taskId)
                ?: return Result.failure(workDataOf("error" to "任务不存在"))

            // 获取下载管理器
            val downloadManager = M3U8DownloadManager.getInstance(
                applicationContext,
                downloadRepository,
                notificationManager
            )

            // 生成输出文件
            val outputFile = downloadManager.generateOutputFile(
                task.vodId, task.episodeName, task.playSourceId
            )

            // 创建下载任务
            val downloadJob = M3U8DownloadManager.DownloadJob(
                taskId = taskId,
                m3u8Url = task.episodeUrl,
                outputFile = outputFile,
                vodName = vodName,
                episodeName = episodeName,
                playSourceId = task.playSourceId,
                vodPic = task.vodPic
            )

            // 添加下载任务
            var downloadResult: Result? = null
            // Only onCompleted, onError and onCancelled set this flag. Each sets downloadResult
            // before the flag, so the return below sees the matching result. The wait loop also
            // ends once the manager no longer holds the task (another worker or the service may
            // have replaced this callback); the result is then read from the task's status.
            var downloadCompleted = false

            downloadManager.setCallback(object : M3U8DownloadManager.DownloadCallback {
                // A notification is built on every call, but it is pushed only when progress is a
                // multiple of 10. For example, 37 is skipped and 40 is shown; if progress jumps
                // from 39 to 41, nothing is shown until 50.
                override fun onProgress(id: Long, progress: Int, downloadedSegments: Int, totalSegments: Int) {
                    // 更新通知进度
                    val notification = notificationManager.createProgressNotification(
                        taskId, "$vodName - $episodeName", progress
                    ).build()

                    // 更新前台通知
                    if (progress % 10 == 0) { // 每 10% 更新一次
                        // The callback is a plain function, not a suspend one, so it uses the
                        // non-suspending setForegroundAsync instead of setForeground.
                        setForegroundAsync(
                            ForegroundInfo(
                                taskId.toInt(),
                                notification
                            )
                        )
                    }
                }

                override fun onCompleted(id: Long, file: File) {
                    downloadResult = Result.success(
                        workDataOf(
                            "task_id" to taskId,
                            "file_path" to file.absolutePath
                        )
                    )
                    downloadCompleted = true
                }

                override fun onError(id: Long, error: String) {
                    downloadResult = Result.failure(
                        workDataOf(
                            "task_id" to taskId,
                            "error" to error
                        )
                    )
                    downloadCompleted = true
                }

                override fun onCancelled(id: Long) {
                    downloadResult = Result.failure(
                        workDataOf(
                            "task_id" to taskId,
                            "cancelled" to true
                        )
                    )
                    downloadCompleted = true
                }
            })

            downloadManager.addDownload(downloadJob)

            // 等待下载完成
            withContext(Dispatchers.IO) {
                // Checks every 500 ms whether a callback has fired, or whether the manager reports
                // the task as neither queued nor downloading.
                while (!downloadCompleted &&
                    (downloadManager.isQueued(taskId) || downloadManager.isDownloading(taskId))
                ) {
                    delay(500)
                }
            }

            // When no callback result exists, the stored status decides the outcome. COMPLETED
            // gives success carrying only task_id, with no file_path. Any other status, or a
            // missing task, gives failure with no output data.
            return downloadResult
                ?: if (downloadRepository.getTaskById(taskId)?.status == DownloadStatus.COMPLETED) {
                    Result.success(workDataOf("task_id" to taskId))
                } else Result.failure()

        } catch (e: CancellationException) {
            // Cancelling the coroutine, for example through cancelDownload below, lands here. The
            // manager is told to drop this task, and the exception is rethrown so cancellation
            // propagates. This catch must come before the Exception catch, because
            // CancellationException is an Exception and would otherwise be recorded as an error
            // and swallowed.
            M3U8DownloadManager.getInstance(applicationContext, downloadRepository, notificationManager)
                .cancelDownload(taskId)
            throw e
        } catch (e: Exception) {
            val errorMessage = e.message ?: "未知错误"
            // Any other exception, including one thrown by setForeground or the database, is
            // stored on the task with code 1099 and its message.
            downloadRepository.updateError(taskId, 1099, errorMessage)
            return Result.failure(
                workDataOf(
                    "task_id" to taskId,
                    "error" to errorMessage
                )
            )
        }
    }

    companion object {
        const val KEY_TASK_ID = "task_id"
        const val KEY_VOD_NAME = "vod_name"
        const val KEY_EPISODE_NAME = "episode_name"
        const val WORK_TAG = "download_worker"

        /**
         * 创建下载任务
         */
        fun scheduleDownload(
            context: Context,
            taskId: Long,
            vodName: String,
            episodeName: String
        ): Operation {
            // These keys are the ones doWork reads. vodName and episodeName only label the
            // notification and the DownloadJob.
            val inputData = workDataOf(
                KEY_TASK_ID to taskId,
                KEY_VOD_NAME to vodName,
                KEY_EPISODE_NAME to episodeName
            )

            // WorkManager delays the start until a network connection is available and storage is
            // not low.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresStorageNotLow(true)
                .build()

            // Two tags are added. WORK_TAG groups every download for cancelAllDownloads, and
            // "task_$taskId" is what getWorkInfo searches for.
            val downloadRequest = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .addTag(WORK_TAG)
                .addTag("task_$taskId")
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .build()

            // The unique name is per task and uses KEEP. Scheduling the same taskId again while
            // earlier work is still pending or running keeps the existing request and discards the
            // new input data.
            return WorkManager.getInstance(context).enqueueUniqueWork(
                "download_$taskId",
                ExistingWorkPolicy.KEEP,
                downloadRequest
            )
        }

        /**
         * 取消下载任务
         */
        fun cancelDownload(context: Context, taskId: Long) {
            // Targets the same unique name used when scheduling. A running worker then goes
            // through the CancellationException branch of doWork.
            WorkManager.getInstance(context).cancelUniqueWork("download_$taskId")
        }

        /**
         * 取消所有下载任务
         */
        fun cancelAllDownloads(context: Context) {
            // Reaches every request that scheduleDownload tagged, whatever its task id.
            WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
        }

        /**
         * 获取下载任务状态
         */
        @Throws(InterruptedException::class, ExecutionException::class)
        fun getWorkInfo(context: Context, taskId: Long): LiveData<WorkInfo?> {
            // The query returns a future. get() blocks the calling thread until WorkManager
            // answers, which is why this method declares InterruptedException and
            // ExecutionException.
            val workQuery = WorkManager.getInstance(context).getWorkInfosByTag("task_$taskId")
            val workInfos = workQuery.get()
            // If several work items carry the tag, only the first one in the returned list is
            // observed.
            val workId = workInfos.firstOrNull()?.id
            return if (workId != null) {
                WorkManager.getInstance(context).getWorkInfoByIdLiveData(workId)
            } else {
                // When no work matches the tag, the caller receives LiveData whose value is null,
                // rather than a null reference.
                MutableLiveData<WorkInfo?>(null).apply {
                    value = null
                }
            }
        }
    }
}
