/*
 * The six states a download can be in, from pending to cancelled.
 */
package com.evdanex.video.music.model

enum class DownloadStatus {
    PENDING,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
