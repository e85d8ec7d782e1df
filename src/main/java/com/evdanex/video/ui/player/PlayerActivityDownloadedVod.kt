package com.evdanex.video.ui.player

import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.DownloadedVodEntity

/**
 * 加载下载影片记录
 */
internal suspend fun PlayerActivity.loadDownloadedVod(database: AppDatabase): DownloadedVodEntity? {
    // 按当前影片ID读取下载影片记录
    return database.downloadedVodDao().getByVodId(vodId)
}
