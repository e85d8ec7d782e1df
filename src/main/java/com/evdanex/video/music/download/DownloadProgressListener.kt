/*
 * Callbacks reporting a download task's progress, completion, failure, pause or cancellation, each
 * keyed by its task id.
 */
package com.evdanex.video.music.download

interface DownloadProgressListener {
    fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long)
    fun onCompleted(taskId: Long, localPath: String)
    fun onFailed(taskId: Long, error: String)
    fun onPaused(taskId: Long)
    fun onCancelled(taskId: Long)
}
