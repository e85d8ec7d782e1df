/*
 * Keeps the adapter's episode status map in step with each task list the DAO emits for this video,
 * keyed by source and episode name, then redraws the list on the main thread.
 */
package com.evdanex.video.ui.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.EpisodeAdapter.collectDownloadStatuses() {
    downloadTaskDao.getByVodId(vodId).collect { tasks ->
        episodes.forEach { episode ->
            val task = tasks.find {
                it.episodeName == episode.name && it.playSourceId == playSourceId
            }
            val key = "${playSourceId}_${episode.name}"
            if (task != null) {
                episodeStatuses[key] = task.status
            } else {
                // Removing the key clears a stale status once its task disappears.
                episodeStatuses.remove(key)
            }
        }
        withContext(Dispatchers.Main) {
            notifyDataSetChanged()
        }
    }
}
