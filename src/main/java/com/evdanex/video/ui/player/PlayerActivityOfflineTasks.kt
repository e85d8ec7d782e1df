package com.evdanex.video.ui.player

import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import kotlinx.coroutines.flow.first

/**
 * 加载离线缓存任务列表
 */
internal suspend fun PlayerActivity.loadOfflineTasks(database: AppDatabase): List<DownloadTaskEntity> {
    // 离线读取本地记录时使用当前影片ID
    return database.downloadTaskDao().getByVodId(vodId).first()
}
