/*
 * Formats a nullable second count as zero-padded "mm:ss", for example 125 gives "02:05". Null or
 * non-positive values give "--:--".
 */
@file:JvmName("MusicStringUtilsKt")

package com.evdanex.video.music.utils

fun Int?.toDurationText(): String {
    val totalSeconds = this ?: 0
    if (totalSeconds <= 0) {
        return "--:--"
    }
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}
