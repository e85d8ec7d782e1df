/*
 * Fills the progress bar to 100 and relabels it while segments merge into one video.
 */
package com.evdanex.video.ui.parser

internal suspend fun showMergingProgress(fragment: VideoParserFragment) {
    fragment.updateDownloadProgress(100)
    // The ?. skips relabeling when there is no progress text view.
    fragment.downloadProgressText?.text = "正在合成视频..."
}
