/*
 * Takes one snapshot of the download tasks stored for vodId, suspending until the DAO flow first
 * emits.
 */
package com.evdanex.video.ui.player

import kotlinx.coroutines.flow.first

/**
 * 获取下载任务
 */
internal suspend fun PlayerActivity.fetchDownloadTasks(database: com.evdanex.video.data.db.AppDatabase): List<com.evdanex.video.data.db.entity.DownloadTaskEntity> {
    return database.downloadTaskDao().getByVodId(vodId).first()
}
