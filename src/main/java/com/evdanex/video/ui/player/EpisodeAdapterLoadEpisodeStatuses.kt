/*
 * Fills episode statuses once by querying each episode's task for the current source; it only adds
 * keys and never removes them, then redraws on the main thread.
 */
package com.evdanex.video.ui.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.EpisodeAdapter.loadEpisodeStatuses() {
    episodes.forEach { episode ->
        val task = downloadTaskDao.getByVodIdEpisodeAndSource(vodId, episode.name, playSourceId)
        if (task != null) {
            episodeStatuses["${playSourceId}_${episode.name}"] = task.status
        }
    }
    withContext(Dispatchers.Main) {
        notifyDataSetChanged()
    }
}
