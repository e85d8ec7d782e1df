/*
 * Holds a menu response as nested data: categories, each with an optional item list, where every
 * field defaults to false, zero, empty or null.
 */
package com.evdanex.video.music.api.kw

data class KwBangMenuResponse(
    val success: Boolean = false,
    val code: Int = 0,
    val data: List<BangCategory>? = null
) {
    data class BangCategory(
        val name: String = "",
        val list: List<BangItem>? = null
    )

    data class BangItem(
        val id: String = "",
        val sourceid: String = "",
        val name: String = "",
        val intro: String = "",
        val pic: String = "",
        val pub: String = "",
        val source: String = ""
    )
}
