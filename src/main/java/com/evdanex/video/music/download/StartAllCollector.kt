package com.evdanex.video.music.download

import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity

import kotlinx.coroutines.flow.FlowCollector

/** Starts every task that has no running job and is not in status 4. */
internal class StartAllCollector(private val manager: MusicDownloadManager) : FlowCollector<List<MusicDownloadTaskEntity>> {
    override suspend fun emit(value: List<MusicDownloadTaskEntity>) {
        for (task in value) {
            // Runs on every emitted list, and a task that already has an entry in downloadJobs is
            // skipped so it never starts twice.
            if (!manager.downloadJobs.containsKey(task.id) && task.status != MusicDownloadStatus.DOWNLOADING) {
                manager.startDownload(task.id)
            }
        }
    }
}
