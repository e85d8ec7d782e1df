/*
 * Plays a song from an album detail activity, a chart fragment or a search fragment, each first
 * looking for a downloaded file on the IO dispatcher. A stored path is used only if the file still
 * exists. Otherwise a toast announces the fetch and a URL is resolved per source: Kuwo ids lose
 * their "MUSIC_" prefix, while NetEase ids pass unchanged. The path or URL goes into
 * originalData["playUrl"] of a copy whose brTypes holds only the requested type, and that copy is
 * played. Exceptions are caught and reported as a failure rather than rethrown.
 */
package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.evdanex.video.music.api.kw.KwUrlResolveResult

/**
 * Only the local lookup moves to IO; the toasts and the play call run on the caller's dispatcher.
 */
suspend fun playMusicTask(activity: AlbumDetailActivity, music: Music, brType: MusicBrType) {
    // For example, name "Yesterday" and artists "A" give 《Yesterday》-A, and blank artists give
    // just 《Yesterday》.
    val songName = "《${music.name}》${if (music.artists.isNotBlank()) "-${music.artists}" else ""}"

    try {
        // 优先检查本地是否已下载
        val localPath = withContext(Dispatchers.IO) {
            localPathLookup(activity, music)
        }

        // A path whose file was deleted falls through to the online fetch instead of failing
        // playback.
        val playUrl = if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
            localPath
        } else {
            Toast.makeText(activity, "正在获取${songName}", Toast.LENGTH_SHORT).show()

            val url = when (music.source) {
                // replace removes every occurrence, so "MUSIC_12345" becomes "12345".
                MusicSource.KUWO -> KwSearchHandler.getDownloadUrl(music.id.replace("MUSIC_", ""), brType)
                MusicSource.NETEASE -> activity.neteaseHandler.getDownloadUrl(music.id, brType)
            }
            // A null or empty URL ends the call after a failure toast, and nothing is played.
            if (url.isNullOrEmpty()) {
                Toast.makeText(activity, "$songName 获取失败", Toast.LENGTH_SHORT).show()
                return
            }
            url
        }

        // 播放
        val playableMusic = music.copy(
            brTypes = listOf(brType),
            originalData = mapOf("playUrl" to playUrl)
        )
        activity.playerManager.play(playableMusic)
        Toast.makeText(activity, "正在播放$songName", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(activity, "$songName 获取失败", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Chart-fragment variant that hands playback and failure display to fragment callbacks, switching
 * to Main for each.
 */
class PlayMusicTask(
    private val music: Music,
    private val brType: MusicBrType,
    private val fragment: MusicChartFragment
) {
    suspend operator fun invoke() {
        val displayName = "《${music.name}》${if (music.artists.isNotBlank()) "-${music.artists}" else ""}"
        try {
            // 优先使用本地已下载文件（IO线程查询）
            val localPath = withContext(Dispatchers.IO) {
                LocalPathLookup(fragment, music).lookUp()
            }
            // After local playback it returns early, so no fetch toast is shown.
            if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
                val playMusic = music.copy(brTypes = listOf(brType), originalData = mapOf("playUrl" to localPath))
                withContext(Dispatchers.Main) { fragment.playLocalMusic(playMusic, displayName) }
                return
            }

            // 无缓存，获取播放链接
            fragment.requireContext().let { ctx ->
                android.widget.Toast.makeText(ctx, "正在获取$displayName", android.widget.Toast.LENGTH_SHORT).show()
            }

            val urlResult = when (music.source) {
                MusicSource.KUWO -> {
                    val musicId = music.id.replace("MUSIC_", "")
                    KwSearchHandler.getDownloadUrl(musicId, brType)
                }

                MusicSource.NETEASE -> fragment.neteaseSearchHandler.getDownloadUrl(music.id, brType)
            }

            // An empty string counts as a failure, the same as null.
            if (!urlResult.isNullOrEmpty()) {
                val playMusic = music.copy(brTypes = listOf(brType), originalData = mapOf("playUrl" to urlResult))
                withContext(Dispatchers.Main) { fragment.playRemoteMusic(playMusic, displayName) }
            } else {
                fragment.requireContext().let { ctx ->
                    android.widget.Toast.makeText(ctx, "$displayName 获取失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // This also catches the IllegalStateException that requireContext throws when the
            // fragment is detached.
            withContext(Dispatchers.Main) { fragment.showFetchFailed(displayName) }
        }
    }
}

/**
 * Search-fragment variant in which Kuwo goes through the typed result resolver, so a specific
 * failure reason can replace the generic message.
 */
internal suspend fun MusicSearchFragment.playMusicTask(music: Music, brType: MusicBrType) {
    val musicInfoStr = "《${music.name}》${if (music.artists.isNotBlank()) "-${music.artists}" else ""}"
    var errorMsg: String? = null // 失败原因，为空时使用默认失败提示

    try {
        // 1. 本地查找
        val localPath = withContext(Dispatchers.IO) { resolveLocalPath(music) }
        if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
            // Narrows brTypes to the requested type and puts the file path in originalData["playUrl"].
            val localMusic = music.copy(
                brTypes = listOf(brType),
                originalData = mapOf("playUrl" to localPath)
            )
            withContext(Dispatchers.Main) { playLocalMusic(localMusic, musicInfoStr) }
            return
        }

        // 2. 在线获取
        Toast.makeText(
            requireContext(),
            "正在获取$musicInfoStr",
            Toast.LENGTH_SHORT
        ).show()

        val onlinePlayUrl = when (music.source) {
            MusicSource.KUWO -> {
                val rid = music.id.replace("MUSIC_", "")
                // Only this branch can set errorMsg.
                when (val res = KwSearchHandler.getDownloadUrlResult(rid, brType)) {
                    is KwUrlResolveResult.Success -> {
                        // 成功拿到了 URL，清空失败提示
                        errorMsg = null
                        res.url
                    }
                    is KwUrlResolveResult.Failure -> {
                        // 失败了，使用 Failure 类里的原因
                        errorMsg = res.reason
                        null
                    }
                }
            }
            // NetEase yields only a nullable URL, so errorMsg stays null and the default message
            // is used.
            MusicSource.NETEASE -> {
                neteaseHandler.getDownloadUrl(music.id, brType)
            }
        }

        // This failure toast is LENGTH_LONG, unlike the short ones elsewhere.
        if (!onlinePlayUrl.isNullOrEmpty()) {
            val onlineMusic = music.copy(
                brTypes = listOf(brType),
                originalData = mapOf("playUrl" to onlinePlayUrl)
            )
            withContext(Dispatchers.Main) { playRemoteMusic(onlineMusic, musicInfoStr) }
        } else {
            // 失败时优先显示 errorMsg，否则显示默认失败提示
            Toast.makeText(
                requireContext(),
                if (errorMsg.isNullOrEmpty()) "$musicInfoStr 获取失败" else errorMsg,
                Toast.LENGTH_LONG
            ).show()
        }

    } catch (ex: Exception) {
        // Reached only for thrown exceptions; a missing URL is reported by the toast above
        // instead.
        withContext(Dispatchers.Main) { showPlayFailure(musicInfoStr) }
    }
}
