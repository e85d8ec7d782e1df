/*
 * Orders by a supplied base comparator and breaks its ties by overallProgress, highest first.
 */
package com.evdanex.video.ui.download

/**
 * 先按 status 比较，status 相同时按 overallProgress 进行进度降序排序。
 */
class StatusThenProgressComparator(
    private val baseComparator: Comparator<DownloadVodInfo>
) : Comparator<DownloadVodInfo> {

    override fun compare(a: DownloadVodInfo, b: DownloadVodInfo): Int {
        val statusResult = baseComparator.compare(a, b)
        // With equal status, progress 80 against 30 puts 80 first because b and a are swapped.
        return if (statusResult != 0) {
            statusResult
        } else {
            // status 相同时，按 overallProgress 降序（大的在前）
            compareValues(b.overallProgress, a.overallProgress)
        }
    }
}
