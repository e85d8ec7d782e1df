package com.evdanex.video.ui.music

import android.widget.Toast
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun playMusicTask(activity: AlbumDetailActivity, music: Music, brType: MusicBrType) {
    // The artist suffix is dropped when blank, e.g. 《A》-B or just 《A》.
    val songName = "《${music.name}》${if (music.artists.isNotBlank()) "-${music.artists}" else ""}"

    try {
        // 优先检查本地是否已下载
        val localPath = withContext(Dispatchers.IO) {
            localPathLookup(activity, music)
        }

        // A stored path whose file is gone falls through to fetching a URL.
        val playUrl = if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
            localPath
        } else {
            Toast.makeText(activity, "正在获取${songName}", Toast.LENGTH_SHORT).show()

            val url = when (music.source) {
                // Kuwo gets the id with every "MUSIC_" removed; NetEase gets it unchanged.
                MusicSource.KUWO -> KwSearchHandler.getDownloadUrl(music.id.replace("MUSIC_", ""), brType)
                MusicSource.NETEASE -> activity.neteaseHandler.getDownloadUrl(music.id, brType)
            }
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
        // Any failure in lookup, fetch or play shows the same toast.
        Toast.makeText(activity, "$songName 获取失败", Toast.LENGTH_SHORT).show()
    }
}
