/*
 * Holds one downloaded video's episode counts, progress percentages, status code and played count,
 * which DownloadVodAdapter renders and compares field by field.
 */
package com.evdanex.video.ui.download

/**
 * 下载的vod数据类
 */
data class DownloadVodInfo(
    val vodId: Int,
    val vodName: String,
    val vodPic: String?,
    val totalEpisodes: Int,
    val downloadedEpisodes: Int,
    val downloadingEpisodes: Int,
    val failedEpisodes: Int,
    val overallProgress: Int,
    val mergingProgress: Int = 0,  // 合并进度（0-100）
    val status: Int,  // 0=下载中, 1=已完成, 3=暂停, 4=等待WiFi, 5=等待网络, 6=队列中, 7=合并中
    val playedEpisodes: Int = 0  // 已观看的集数
) {
    /**
     * Codes 4, 5 and 7 have no constant here; STATUS_FAILED is drawn by the adapter's fallback
     * branch.
     */
    companion object {
        const val STATUS_DOWNLOADING = 0
        const val STATUS_COMPLETED = 1
        const val STATUS_FAILED = 2
        const val STATUS_PAUSED = 3
        const val STATUS_PENDING = 6
    }
}
