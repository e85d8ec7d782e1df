/*
 * Switches playback to a local file, releasing the current player before loadLocalVideo reads
 * localVideoPath.
 */
package com.evdanex.video.ui.player

/**
 * 播放本地集
 */
internal fun PlayerActivity.playLocalEpisode(localPath: String, resetLocalProgress: Boolean, index: Int) {
    stopPositionUpdate()
    playManager.releasePlayer()
    localVideoPath = localPath
    loadLocalVideo()
    saveLocalWatchProgress(resetLocalProgress)

    (binding.rvEpisodes.adapter as? PlayerActivity.EpisodeAdapter)?.setSelectedIndex(index)
}
