/*
 * Classifies a privilege entry as free or not, then reports its best bitrate tier and its
 * available quality levels, all by calling NeteaseQualityLevel.isAvailable on the levels that are
 * not null.
 */
package com.evdanex.video.music.api.netease

data class NeteasePrivilege(
    val id: Long = 0,
    val fee: Int = 0,
    val payed: Int = 0,
    val st: Int = 0,
    val pl: Int = 0,
    val dl: Int = 0,
    val sp: Int = 0,
    val cp: Int = 0,
    val subp: Int = 0,
    val cs: Boolean = false,
    val maxbr: Int = 0,
    val fl: Int = 0,
    val l: NeteaseQualityLevel? = null,
    val m: NeteaseQualityLevel? = null,
    val h: NeteaseQualityLevel? = null,
    val sq: NeteaseQualityLevel? = null,
    val hr: NeteaseQualityLevel? = null
) {
    /**
     * A positive payed makes the entry free even when fee is nonzero.
     */
    fun isFree(): Boolean = fee == 0 || payed > 0
    
    fun getMaxAvailableBitrate(): Int {
        if (!isFree()) return 0
        // The highest tier is tested first, so it wins; hr and sq both yield 999000.
        if (hr != null && hr.isAvailable()) return 999000
        if (sq != null && sq.isAvailable()) return 999000
        if (h != null && h.isAvailable()) return 320000
        if (m != null && m.isAvailable()) return 192000
        if (l != null && l.isAvailable()) return 128000
        // No quality level has a file: round the nominal max bitrate down to a known tier
        return when {
            // Example: maxbr 256000 falls through to 192000, and anything below 128000 is returned
            // unchanged.
            maxbr >= 999000 -> 999000
            maxbr >= 320000 -> 320000
            maxbr >= 192000 -> 192000
            maxbr >= 128000 -> 128000
            else -> maxbr
        }
    }
    
    /**
     * Lists names from lowest to highest and is empty when no level is available; unlike the
     * bitrate lookup, it ignores isFree.
     */
    fun getAvailableQualityLevels(): List<String> {
        return buildList {
            if (l != null && l.isAvailable()) add("l")
            if (m != null && m.isAvailable()) add("m")
            if (h != null && h.isAvailable()) add("h")
            if (sq != null && sq.isAvailable()) add("sq")
            if (hr != null && hr.isAvailable()) add("hr")
        }
    }
}
