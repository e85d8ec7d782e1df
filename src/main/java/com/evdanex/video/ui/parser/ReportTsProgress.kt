/*
 * Turns a count of completed segments into a percentage for the progress display.
 */
package com.evdanex.video.ui.parser

import kotlin.ranges.coerceIn

internal suspend fun reportTsProgress(fragment: VideoParserFragment, completed: Int, total: Int) {
    // Multiplying before dividing keeps integer precision, so 3 of 8 gives 300 / 8 = 37; a total
    // of zero throws.
    fragment.updateDownloadProgress((completed * 100 / total).coerceIn(0, 100))
}
