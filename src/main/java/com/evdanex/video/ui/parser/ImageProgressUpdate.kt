/*
 * Forwards the stored percent to the fragment's download progress display.
 */
package com.evdanex.video.ui.parser

class ImageProgressUpdate(
    private val fragment: VideoParserFragment,
    private val percent: Int,
) {
    suspend fun invoke() {
        fragment.updateDownloadProgress(percent)
    }
}
