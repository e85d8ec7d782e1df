/*
 * Orders download tasks by ascending id, for sorting task lists.
 */
package com.evdanex.video.ui.player

import com.evdanex.video.data.db.entity.DownloadTaskEntity

/**
 * 下载任务比较器：按任务ID排序
 */
internal class DownloadTaskIdComparator : Comparator<DownloadTaskEntity> {
    override fun compare(a: DownloadTaskEntity, b: DownloadTaskEntity): Int {
        // Negative when a's id is smaller; for example, ids 3 and 7 give a negative result.
        return kotlin.comparisons.compareValues(a.id, b.id)
    }
}
