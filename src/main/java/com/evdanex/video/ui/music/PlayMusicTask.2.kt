package com.evdanex.video.ui.music

import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
            // A stored path whose file has since been deleted falls through to the online fetch.
            if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
                // The track is copied with only the chosen quality and its playUrl, so the player
                // uses exactly this source.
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
                    // The Kuwo handler gets the id with every "MUSIC_" occurrence stripped.
                    val musicId = music.id.replace("MUSIC_", "")
                    KwSearchHandler.getDownloadUrl(musicId, brType)
                }

                MusicSource.NETEASE -> fragment.neteaseSearchHandler.getDownloadUrl(music.id, brType)
            }

            if (!urlResult.isNullOrEmpty()) {
                val playMusic = music.copy(brTypes = listOf(brType), originalData = mapOf("playUrl" to urlResult))
                withContext(Dispatchers.Main) { fragment.playOnlineMusic(playMusic, displayName) }
            } else {
                fragment.requireContext().let { ctx ->
                    android.widget.Toast.makeText(ctx, "$displayName 获取失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // Lookup, URL fetch and toast errors all end here and are reported on the Main
            // dispatcher.
            withContext(Dispatchers.Main) { fragment.showPlayFailure(displayName, e) }
        }
    }
}
