/*
 * A level counts as available only when both fid and size are positive.
 */
package com.evdanex.video.music.api.netease

data class NeteaseQualityLevel(
    val br: Int = 0,
    val fid: Long = 0,
    val size: Long = 0,
    val vd: Double = 0.0,
    val sr: Int = 0
) {
    fun isAvailable(): Boolean = fid > 0 && size > 0
}
