/*
 * Holds one quality entry's format, bitrate, size and br as strings.
 */
package com.evdanex.video.music.api.kw

data class KwQualityInfo(
    val format: String? = null,
    val bitrate: String? = null,
    val size: String? = null,
    val br: String? = null
)
