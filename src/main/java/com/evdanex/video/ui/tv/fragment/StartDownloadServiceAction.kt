/*
 * Hands the whole task entity to the fragment to start its download service.
 */
package com.evdanex.video.ui.tv.fragment

import com.evdanex.video.data.db.entity.DownloadTaskEntity

private suspend fun startDownloadServiceAction(fragment: TvDownloadFragment, task: DownloadTaskEntity): Unit = fragment.startDownloadService(task)
