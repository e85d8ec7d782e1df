/*
 * Snapshot of one track download: chosen quality, source URL, status, progress, byte counts, speed
 * and error text.
 */
package com.evdanex.video.music.model

data class DownloadTask(
    val music: Music,
    val brType: MusicBrType,
    val downloadUrl: String,
    val status: DownloadStatus,
    val progress: Int,
    val localPath: String,
    val fileSize: Long,
    val downloadedBytes: Long,
    val speed: Long,
    val errorMessage: String
)
