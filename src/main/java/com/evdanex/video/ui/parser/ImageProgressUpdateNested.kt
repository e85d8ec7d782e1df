/*
 * Passes its fixed percent to the fragment's updateDownloadProgress when invoked.
 */
package com.evdanex.video.ui.parser

class ImageProgressUpdateNested(
    private val fragment: VideoParserFragment,
    private val percent: Int,
) {
    suspend fun invoke() {
        fragment.updateDownloadProgress(percent)
    }
}
