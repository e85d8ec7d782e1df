/*
 * Finds the local file path of a downloaded track, looking it up by its id first and then by its
 * canonical id.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

internal suspend fun MusicSearchFragment.resolveLocalPath(music: Music): String? {
    val pathById = downloadRepository.getDownloadedPath(music.id)
    return if (pathById != null) pathById else downloadRepository.getDownloadedPathByCanonicalId(
        music.canonicalId
    )
}
