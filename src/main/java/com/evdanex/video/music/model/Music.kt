/*
 * Holds one track's metadata from a music source, and derives a canonical ID, an artist list and a
 * display name from it on every access.
 */
package com.evdanex.video.music.model

import com.evdanex.video.music.utils.MusicStringUtils

data class Music(
    val id: String,
    val name: String,
    val artists: String,
    val album: String,
    val albumId: String,
    val artistId: String = "",
    val artistPicUrl: String = "",
    val coverUrl: String,
    val duration: Int,
    val source: MusicSource,
    val brTypes: List<MusicBrType>,
    val originalData: Any? = null
) {
    fun getCanonicalId(): String {
        return MusicStringUtils.buildCanonicalId(name, artists, album)
    }
    /**
     * Without JvmName, this property's getter would have the same JVM signature as
     * getCanonicalId() and clash with it.
     */
    val canonicalId: String @JvmName("canonicalIdValue") get() = getCanonicalId()

    fun getArtistList(): List<String> {
        // Splits on slashes and drops blank parts, so "A / B / " gives [A, B].
        return artists.split("/").map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun getDisplayName(): String {
        return "$name - $artists"
    }
    val displayName: String @JvmName("displayNameValue") get() = getDisplayName()
}
