/*
 * Starts the fragment's download service for one download task when run is called.
 */
package com.evdanex.video.ui.download

import com.evdanex.video.data.db.entity.DownloadTaskEntity

internal class StartDownloadBlock(
    private val fragment: DownloadFragment,
    private val task: DownloadTaskEntity
) {
    fun run() {
        fragment.startDownloadService(task)
    }
}
