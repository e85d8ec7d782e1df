/*
 * Brings each track's download UI state in the fragment into line with the repository. Every track
 * in musicList is looked up, and the work moves to the main thread only when the stored state
 * disagrees with the lookup.
 */
package com.evdanex.video.ui.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载状态刷新内部类 - 处理下载状态刷新逻辑
 */
internal class DownloadStateRefresher(private val fragment: MusicChartFragment) {
    suspend fun refreshDownloadStates() {
        for (music in fragment.musicList) {
            // 先按 id 查询，未命中时再按 canonicalId 查询
            val isDownloaded = fragment.downloadRepository.isMusicDownloaded(music.id) ||
                fragment.downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)
            val currentState = fragment.downloadStates[music.id]

            // A track marked completed that neither lookup finds goes back to idle; other states,
            // such as an in-progress one, are left alone here.
            if (!isDownloaded && currentState == MusicChartFragment.DownloadUiState.COMPLETED) {
                withContext(Dispatchers.Main) {
                    MarkDownloadIdle(fragment, music).run()
                }
            } else if (isDownloaded && currentState != MusicChartFragment.DownloadUiState.COMPLETED) {
                withContext(Dispatchers.Main) {
                    MarkDownloadCompleted(fragment, music).run()
                }
            }
        }
    }
}
