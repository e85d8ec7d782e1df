/*
 * Runs the download check for every song concurrently as children of the caller's scope, then
 * suspends until all have finished.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.model.Music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadChartAwaitAll(
    songs: List<Music>,
    self: MusicChartFragment
): List<Unit> {
    val deferreds = songs.map { song ->
        async {
            loadChartDownloadCheck(self, song)
        }
    }
    // If any check throws, awaitAll rethrows that failure instead of returning the list.
    return deferreds.awaitAll()
}
