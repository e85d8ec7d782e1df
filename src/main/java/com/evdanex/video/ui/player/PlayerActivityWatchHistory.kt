/*
 * Reads the current video's watch history and turns any database failure into null, so callers see
 * the same result as no history.
 */
package com.evdanex.video.ui.player

import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.WatchHistoryEntity

/**
 * 加载当前影片观看历史
 */
internal suspend fun PlayerActivity.loadWatchHistory(): WatchHistoryEntity? {
    // 读取出错时返回null
    return runCatching {
        AppDatabase.getDatabase(this).watchHistoryDao().getByVodId(vodId)
    }.getOrNull()
}
