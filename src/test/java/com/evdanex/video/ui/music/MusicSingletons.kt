package com.evdanex.video.ui.music

import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.music.api.netease.NeteaseRetrofitClient
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.settings.MusicSettingsManager

/**
 * The music singletons keep the Application (and its database and preferences) of the test that made them;
 * a from-start test begins and ends without them, so its app makes its own.
 */
internal fun forgetMusicSingletons() {
    fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    (field(MusicPlayerManager::class.java, "instance").get(null) as MusicPlayerManager?)?.release()
    (field(AppDatabase::class.java, "INSTANCE").get(null) as AppDatabase?)?.close()
    listOf(MusicPlayerManager::class.java, MusicDownloadManager::class.java, MusicSettingsManager::class.java,
        NeteaseRetrofitClient::class.java, NeteaseSearchHandler::class.java).forEach { field(it, "instance").set(null, null) }
    field(AppDatabase::class.java, "INSTANCE").set(null, null)
}
