/*
 * Quality levels with label, extension, nominal bitrate and UI color, plus lookup by bitrate or
 * label and intersection across sources.
 */
package com.evdanex.video.music.model

import com.evdanex.video.R

enum class MusicBrType(val label: String, val extension: String, val bitrate: Int) {
    MP3_128("128k", "mp3", 128000),
    MP3_192("192k", "mp3", 192000),
    MP3_320("320k", "mp3", 320000),
    FLAC("FLAC", "flac", 2000000),
    FLAC_HR("Hi-Res", "flac", 3000000);

    fun getColorResId(): Int {
        return when (this) {
            MP3_128 -> R.color.quality_gray
            MP3_192 -> R.color.quality_blue
            MP3_320 -> R.color.quality_green
            FLAC -> R.color.quality_orange
            FLAC_HR -> R.color.quality_gold
        }
    }

    val colorResId: Int @JvmName("colorResIdValue") get() = getColorResId()

    companion object {
        // Only exact matches count, so 320000 gives MP3_320 and 256000 gives null.
        fun fromBitrate(bitrate: Int): MusicBrType? {
            return entries.find { it.bitrate == bitrate }
        }

        fun fromLabel(label: String): MusicBrType? {
            return entries.find { it.label == label }
        }

        /**
         * 获取多个来源共有的品质列表（交集）
         */
        fun commonQualities(qualityLists: List<List<MusicBrType>>): List<MusicBrType> {
            if (qualityLists.isEmpty()) return emptyList()
            // If any source offers no qualities, the intersection is empty.
            if (qualityLists.any { it.isEmpty() }) return emptyList()

            val allQualities = entries
            // Iterating over entries keeps the result in declaration order and ignores duplicates,
            // so [[MP3_320, MP3_128], [MP3_128, FLAC, MP3_320]] gives [MP3_128, MP3_320].
            return allQualities.filter { quality ->
                qualityLists.all { qualities ->
                    quality in qualities
                }
            }
        }
    }
}
