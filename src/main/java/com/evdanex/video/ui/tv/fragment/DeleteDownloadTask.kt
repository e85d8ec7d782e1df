/*
 * Cancels a download by passing its task id to the fragment's cancellation call.
 */
package com.evdanex.video.ui.tv.fragment

import com.evdanex.video.data.db.entity.DownloadTaskEntity

private fun cancelDownloadTask(fragment: TvDownloadFragment, task: DownloadTaskEntity) {
    fragment.cancelDownloadService(task.id)
}
