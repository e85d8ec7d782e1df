/*
 * Holds the intent extra keys and the fully qualified names of the artist and album detail
 * activities, phone and TV. Its helpers write a source, id and name onto an intent, and readSource
 * reads the source back.
 */
package com.evdanex.video.ui.music

import android.content.Intent
import com.evdanex.video.music.model.MusicSource

/**
 * Music 模块 Fragment → Activity 跳转参数常量。
 */
object MusicDetailIntents {
    const val EXTRA_SOURCE = "music_extra_source"
    const val EXTRA_ARTIST_ID = "music_extra_artist_id"
    const val EXTRA_ARTIST_NAME = "music_extra_artist_name"
    const val EXTRA_ALBUM_ID = "music_extra_album_id"
    const val EXTRA_ALBUM_NAME = "music_extra_album_name"

    /**
     * Activity 完整限定名。
     */
    const val ARTIST_DETAIL_ACTIVITY = "com.evdanex.video.ui.music.ArtistDetailActivity"
    const val ALBUM_DETAIL_ACTIVITY = "com.evdanex.video.ui.music.AlbumDetailActivity"

    const val TV_ARTIST_DETAIL_ACTIVITY = "com.evdanex.video.ui.tv.music.TvArtistDetailActivity"
    const val TV_ALBUM_DETAIL_ACTIVITY = "com.evdanex.video.ui.tv.music.TvAlbumDetailActivity"

    fun putArtistExtras(intent: Intent, source: MusicSource, artistId: String, artistName: String): Intent {
        // The source is stored as its enum name string, which readSource turns back into a
        // MusicSource with valueOf.
        intent.putExtra(EXTRA_SOURCE, source.name)
        intent.putExtra(EXTRA_ARTIST_ID, artistId)
        intent.putExtra(EXTRA_ARTIST_NAME, artistName)
        // Returns the same intent it was given, so the call can be chained while building it.
        return intent
    }

    fun putAlbumExtras(intent: Intent, source: MusicSource, albumId: String, albumName: String): Intent {
        intent.putExtra(EXTRA_SOURCE, source.name)
        intent.putExtra(EXTRA_ALBUM_ID, albumId)
        intent.putExtra(EXTRA_ALBUM_NAME, albumName)
        return intent
    }

    fun readSource(intent: Intent): MusicSource? {
        // If the extra was stored as a Serializable instead of a String, this returns null and the
        // fallback below still reads it.
        val sourceName = intent.getStringExtra(EXTRA_SOURCE)
        if (!sourceName.isNullOrEmpty()) {
            // An unknown name gives null instead of throwing, because runCatching absorbs the
            // IllegalArgumentException from valueOf.
            return runCatching { MusicSource.valueOf(sourceName) }.getOrNull()
        }
        // 无字符串时回退读取 Serializable 形式的来源
        return intent.getSerializableExtra(EXTRA_SOURCE) as? MusicSource
    }
}
