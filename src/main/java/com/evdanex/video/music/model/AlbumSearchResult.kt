/*
 * A page of albums plus a total count and more-results flag.
 */
package com.evdanex.video.music.model

data class AlbumSearchResult(
    val albums: List<Album>,
    val total: Int,
    val hasMore: Boolean
)
