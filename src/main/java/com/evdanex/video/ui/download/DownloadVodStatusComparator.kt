package com.evdanex.video.ui.download

/**
 * 根据 DownloadVodInfo 的 status 字段进行比较。
 * 排序优先级：status=0 或 status=7 的任务优先，其余靠后。
 * 相同时的排序由 [StatusThenProgressComparator] 处理（按进度降序）。
 */
class DownloadVodStatusComparator : Comparator<DownloadVodInfo> {
    override fun compare(a: DownloadVodInfo, b: DownloadVodInfo): Int {
        // status 为 0 或 7 的排在前面
        val aIsActive = a.status == 0 || a.status == 7
        val bIsActive = b.status == 0 || b.status == 7

        // Arguments are swapped because false sorts before true, putting active entries first;
        // both or neither gives 0.
        return bIsActive.compareTo(aIsActive)
    }
}
