/*
 * A favorites page: page number, page size (20 by default), total count and items.
 */
package com.evdanex.video.data.model

data class FavoriteListInfo(
    val page: Int = 1,
    val limit: Int = 20,
    val total: Int = 0,
    val list: List<FavoriteItem> = emptyList()
)
