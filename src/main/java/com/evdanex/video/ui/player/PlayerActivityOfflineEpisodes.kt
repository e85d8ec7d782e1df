/*
 * Shows the episode list for offline playback and selects the episode that plays the local file.
 */
package com.evdanex.video.ui.player

import android.view.View
import com.evdanex.video.data.model.PlayUrl

/**
 * 展示离线播放剧集列表
 */
internal fun PlayerActivity.showOfflineEpisodes(urls: List<PlayUrl>) {
    playUrls = urls
    binding.rvEpisodes.visibility = View.VISIBLE
    setupEpisodesAdapter(urls)
    val index = urls.indexOfFirst { it.url == localVideoPath }
    // Falls back to the first episode when no URL equals the local path.
    currentEpisodeIndex = if (index >= 0) index else 0
    episodeAdapter?.setSelectedIndex(currentEpisodeIndex)
}
