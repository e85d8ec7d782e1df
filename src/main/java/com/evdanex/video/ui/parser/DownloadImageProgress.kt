/*
 * Invoking this asks the fragment to display its download progress.
 */
package com.evdanex.video.ui.parser

class DownloadImageProgress(
    private val fragment: VideoParserFragment,
) {
    suspend fun invoke() {
        fragment.showDownloadProgress()
    }
}
