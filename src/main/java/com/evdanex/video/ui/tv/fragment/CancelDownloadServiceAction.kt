/*
 * Cancels the fragment's download service for the given task, identified by its id.
 */
package com.evdanex.video.ui.tv.fragment

import com.evdanex.video.data.db.entity.DownloadTaskEntity

private suspend fun cancelDownloadServiceAction(fragment: TvDownloadFragment, task: DownloadTaskEntity): Unit = fragment.cancelDownloadService(task.id)
