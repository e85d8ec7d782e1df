/*
 * Status code and message wrapping an optional page of favorites.
 */
package com.evdanex.video.data.model

data class FavoriteListResponse(
    val code: Int = 0,
    val msg: String = "",
    val info: FavoriteListInfo? = null
)
