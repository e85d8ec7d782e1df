package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

/**
 * Looks up a downloaded file by music id, falling back to the canonical id.
 */
suspend fun localPathLookup(activity: AlbumDetailActivity, music: Music): String? {
    // The canonical-id lookup runs only when the music id has no path.
    return activity.downloadRepository.getDownloadedPath(music.id)
        ?: activity.downloadRepository.getDownloadedPathByCanonicalId(music.canonicalId)
}

class LocalPathLookup(
    private val fragment: MusicChartFragment,
    private val music: Music
) {
    /**
     * A match on id wins; the canonicalId lookup runs only when no path is stored under id.
     */
    suspend fun lookUp(): String? {
        val byId = fragment.downloadRepository.getDownloadedPath(music.id)
        if (byId != null) return byId
        return fragment.downloadRepository.getDownloadedPathByCanonicalId(music.canonicalId)
    }
}
