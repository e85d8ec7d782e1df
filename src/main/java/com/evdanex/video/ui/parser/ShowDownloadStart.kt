/*
 * Opens the progress display and resets it to zero as a download begins.
 */
package com.evdanex.video.ui.parser

internal suspend fun showDownloadStart(fragment: VideoParserFragment) {
    fragment.showDownloadProgress()
    fragment.updateDownloadProgress(0)
}
