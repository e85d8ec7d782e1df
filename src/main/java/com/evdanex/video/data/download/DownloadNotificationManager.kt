/*
 * Shows one status-bar notification per download task, using the task id narrowed to Int as the
 * notification id. Building the manager registers the channel first, so every builder here targets
 * an existing channel. A running task shows the ongoing progress notification, either posted by
 * updateProgress or handed to a caller as a builder. showPausedNotification replaces it under the
 * same id with a dismissible one, and cancelNotification removes whichever is showing.
 */
package com.evdanex.video.data.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evdanex.video.R

/**
 * 下载通知管理器
 * 每个下载任务一条通知（通知 ID 取任务 ID），渠道与 DownloadService 共用 download_channel
 */
class DownloadNotificationManager(private val context: Context) {

    companion object {
        const val CHANNEL_ID = "download_channel"
        const val CHANNEL_NAME = "视频下载"
    }

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Runs after notificationManager is set, since Kotlin runs property initialisers and init
     * blocks in declaration order; moving this block above the property would call it on null.
     */
    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "视频下载通知"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /** 点击通知回到应用（启动入口） */
    private fun contentIntent(): PendingIntent {
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()).apply {
            // CLEAR_TOP with SINGLE_TOP returns to the running activity instead of stacking a new
            // one on top.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // that is updated in place.
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * 创建下载进度通知（调用方自行 build / notify，例如用作前台服务通知）
     */
    fun createProgressNotification(
        taskId: Long,
        title: String,
        progress: Int,
        indeterminate: Boolean = false
    ): NotificationCompat.Builder {
        // Progress is clamped to 0..100, so 150 shows as full and -5 as empty; setOnlyAlertOnce
        // keeps repeated updates from alerting again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(if (indeterminate) "准备下载..." else "下载中 $progress%")
            .setSmallIcon(R.drawable.ic_download)
            .setContentIntent(contentIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress.coerceIn(0, 100), indeterminate)
    }

    /**
     * 更新任务的进度通知
     */
    fun updateProgress(taskId: Long, title: String, progress: Int) {
        notificationManager.notify(taskId.toInt(), createProgressNotification(taskId, title, progress).build())
    }

    /**
     * 显示已暂停通知（可滑动清除）
     */
    fun showPausedNotification(taskId: Long, title: String, progress: Int) {
        // Posted under the same id, this replaces the progress notification; it is neither ongoing
        // nor persistent after a tap, so it can be swiped away or is cleared when tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("已暂停 $progress%")
            .setSmallIcon(R.drawable.ic_pause)
            .setContentIntent(contentIntent())
            .setOngoing(false)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress.coerceIn(0, 100), false)
            .build()
        notificationManager.notify(taskId.toInt(), notification)
    }

    /**
     * 移除任务的通知
     */
    fun cancelNotification(taskId: Long) {
        notificationManager.cancel(taskId.toInt())
    }
}
