/*
 * Fetches the album for the activity's albumId from the handler that matches the activity's
 * source.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.MusicSource

/**
 * 按音乐来源查询专辑信息
 */
internal suspend fun loadAlbumDetail(activity: AlbumDetailActivity): Album {
    // The when has no else branch, so it must cover every MusicSource value.
    return when (activity.source) {
        MusicSource.KUWO -> KwSearchHandler.queryAlbumById(activity.albumId)
        MusicSource.NETEASE -> activity.neteaseHandler.queryAlbumById(activity.albumId)
    }
}
