/*
 * Status code and message wrapping an optional favorite-state payload.
 */
package com.evdanex.video.data.model

data class FavoriteResponse(
    val code: Int = 0,
    val msg: String = "",
    val info: FavoriteInfo? = null
)
