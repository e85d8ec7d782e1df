package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.api.kw.KwUrlResolveResult
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tries a local file first, then an online URL for the chosen bitrate; any exception ends in
 * reportFailure.
 */
private suspend fun MusicSearchFragment.playMusicTask(music: Music, brType: MusicBrType) {
    val musicInfoStr = "《${music.name}》${if (music.artists.isNotBlank()) "-${music.artists}" else ""}"
    var errorMsg: String? = null // 失败原因，为空时使用默认失败提示

    try {
        // 1. 本地查找
        val localPath = withContext(Dispatchers.IO) { resolveLocalPath(music) }
        // A stored path whose file no longer exists falls through to the online fetch.
        if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
            // Narrows brTypes to the requested type and puts the file path in extras["playUrl"].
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
                // Strips the "MUSIC_" prefix to get the rid, e.g. "MUSIC_123" becomes "123".
                val rid = music.id.replace("MUSIC_", "")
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
            // No failure reason comes from this branch, so errorMsg stays null and the default
            // message is used.
            MusicSource.NETEASE -> {
                neteaseHandler.getDownloadUrl(music.id, brType)
            }
        }

        // An empty URL is treated as a failure, the same as null.
        if (!onlinePlayUrl.isNullOrEmpty()) {
            val onlineMusic = music.copy(
                brTypes = listOf(brType),
                originalData = mapOf("playUrl" to onlinePlayUrl)
            )
            withContext(Dispatchers.Main) { playOnlineMusic(onlineMusic, musicInfoStr) }
        } else {
            // 失败时优先显示 errorMsg，否则显示默认失败提示
            Toast.makeText(
                requireContext(),
                if (errorMsg.isNullOrEmpty()) "$musicInfoStr 获取失败" else errorMsg,
                Toast.LENGTH_LONG
            ).show()
        }

    } catch (ex: Exception) {
        withContext(Dispatchers.Main) { reportFailure(musicInfoStr) }
    }
}
