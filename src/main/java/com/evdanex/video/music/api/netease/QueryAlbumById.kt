/*
 * Loads one album with its track list, trying the handler's local detail first and calling the
 * remote service through the handler's retry wrapper only when that returns null. A non-200 code
 * or any exception yields an album that holds only the requested id and an empty name.
 */
package com.evdanex.video.music.api.netease

import android.util.Log

import com.evdanex.video.music.model.Album

internal suspend fun queryAlbumById(albumId: String, handler: NeteaseSearchHandler): Album {
    return try {
        Log.d("NeteaseSearchHandler", "queryAlbumById: albumId=$albumId")

        // Prefer the locally cached detail, fall back to the remote API
        val response = handler.fetchLocalAlbumDetail(albumId) ?: run {
            // A non-numeric id makes toLong throw, and the catch below turns that into the
            // placeholder album.
            val request = mapOf("id" to albumId.toLong())
            handler.executeWithRetry { service ->
                service.fetchAlbum(request)
            }
        }

        if (response.code != 200) {
            Log.w("NeteaseSearchHandler", "查询专辑详情失败，错误码: ${response.code}")
            return Album(albumId, "")
        }

        val albumInfo = response.album
        // Songs that convert to null are dropped, and a missing list gives no songs.
        val songs = response.songs?.mapNotNull { song ->
            handler.convertAlbumSongToMusic(song, albumInfo)
        } ?: emptyList()

        Log.d("NeteaseSearchHandler", "queryAlbumById: 专辑=${albumInfo?.name}, 歌曲=${songs.size}")

        // Each missing field falls back to the requested id or an empty string, and a missing
        // publish time is formatted from 0.
        Album(
            albumInfo?.id?.toString() ?: albumId,
            albumInfo?.name ?: "",
            handler.formatPublishTime(albumInfo?.publishTime ?: 0L),
            albumInfo?.description ?: "",
            albumInfo?.artist?.name ?: "",
            albumInfo?.artist?.id?.toString() ?: "",
            albumInfo?.picUrl ?: "",
            songs
        )
    } catch (e: Exception) {
        Log.e("NeteaseSearchHandler", "查询专辑详情异常", e)
        Album(albumId, "")
    }
}
