/*
 * Fetches a playable URL for one song at one quality, then starts playback. The song's source
 * decides which lookup runs. A copy of the song carries the URL, and PlayMusicPlayback or
 * PlayMusicFailure then runs on the main thread.
 */
package com.evdanex.video.ui.tv.music

import android.widget.Toast
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 异步播放主体：按音源获取指定音质的播放链接，成功后在主线程交给 [PlayMusicPlayback] 播放，
 * 出错时在主线程交给 [PlayMusicFailure] 提示。
 */
internal class PlayMusicCoroutine(
    private val music: Music,
    private val brType: MusicBrType,
    private val fragment: TvMusicSearchFragment
) {
    suspend fun invokeSuspend() {
        try {
            val playUrl = when (music.source) {
                MusicSource.KUWO -> {
                    // The Kuwo lookup gets the id without its "MUSIC_" prefix, so "MUSIC_12345"
                    // becomes "12345"; NetEase ids are passed unchanged.
                    val musicId = music.id.replace("MUSIC_", "")
                    KwSearchHandler.getDownloadUrl(musicId, brType)
                }
                MusicSource.NETEASE -> {
                    fragment.neteaseHandler.getDownloadUrl(music.id, brType)
                }
            }

            // A null or empty URL shows a toast and returns without running PlayMusicFailure.
            if (playUrl.isNullOrEmpty()) {
                Toast.makeText(fragment.requireContext(), "获取播放链接失败", Toast.LENGTH_SHORT).show()
                return
            }

            // 复制出只含所选音质、附带 playUrl 的 Music
            val musicWithUrl = music.copy(
                brTypes = listOf(brType),
                originalData = mapOf("playUrl" to playUrl)
            )

            // Playback gets both versions: the copy with the URL is played, and the original
            // supplies the name shown.
            withContext(Dispatchers.Main) {
                PlayMusicPlayback(fragment, musicWithUrl, music).run()
            }
        } catch (e: Exception) {
            // Any Exception thrown above, from either lookup or from playback, is reported here on
            // the main thread.
            withContext(Dispatchers.Main) {
                PlayMusicFailure(fragment, e).run()
            }
        }
    }
}
