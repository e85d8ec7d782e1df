package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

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
