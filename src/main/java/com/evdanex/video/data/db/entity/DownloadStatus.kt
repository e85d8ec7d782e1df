package com.evdanex.video.data.db.entity

/**
 * 下载任务状态常量
 */
object DownloadStatus {
    /**
     * These Int values are what the status column of download_tasks stores, so renumbering one
     * changes the meaning of saved rows.
     */
    const val IDLE = 0             // 空闲/未开始
    const val PENDING = 1          // 等待下载
    const val QUEUED = 2           // 队列中
    const val PREPARING = 3        // 预解析中
    const val DOWNLOADING = 4      // 下载中
    const val PAUSED = 5           // 已暂停
    const val COMPLETED = 6        // 已完成
    const val FAILED = 7           // 失败
    const val CANCELLED = 8        // 已取消
    const val WAITING_NETWORK = 9  // 等待网络
    const val WAITING_WIFI = 10    // 等待Wi-Fi
    const val MERGING = 11         // 合并中
}
