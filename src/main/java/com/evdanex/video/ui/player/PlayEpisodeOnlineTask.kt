/*
 * Forwards straight to playOnlineEpisode with the same index, URL and progress-reset flag, adding
 * no logic.
 */
package com.evdanex.video.ui.player

import com.evdanex.video.data.model.PlayUrl

/**
 * 播放在线集（内部使用）
 */
internal fun PlayerActivity.playEpisodeOnlineTask(index: Int, playUrl: PlayUrl, resetLocalProgress: Boolean) {
    playOnlineEpisode(index, playUrl, resetLocalProgress)
}
