/*
 * A page of artists plus a total count and more-results flag.
 */
package com.evdanex.video.music.model

data class ArtistSearchResult(
    val artists: List<Artist>,
    val total: Int,
    val hasMore: Boolean
)
