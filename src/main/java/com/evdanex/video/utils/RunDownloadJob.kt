/*
 * Runs one download job by handing it to the manager's processDownload.
 */
package com.evdanex.video.utils

internal suspend fun runDownloadJob(manager: M3U8DownloadManager, job: M3U8DownloadManager.DownloadJob) {
    manager.processDownload(job)
}
