/*
 * Holds one video's saved watch state, read back from the local database: episode, source,
 * progress and last watch time.
 */
package com.evdanex.video.data.local

data class LocalHistory(
    val id: Int = 0,
    val vodId: Int,
    val name: String,
    val pic: String?,
    val remarks: String?,
    val episode: String?,
    val episodeIndex: Int = 0,
    val sourceIndex: Int = 0,
    val progress: Long,
    val duration: Long,
    val watchTime: Long,
    val sourceName: String = ""
)
